/*
 * Detection result filled by `detectPageArray` or `detectPageBuffer`; it holds page corners, paper
 * code and per-region marker status.
 */
package se.galdevik.link.engine;

public class PageDetectResult {

    public boolean pageDetected = false;

    public PaperPoints paperPoints;

    public int paperCode;

    public MarkerInfo[] cornerStatus = new MarkerInfo[4];



    /**
     * Requires all four `cornerStatus` entries to be non-null. Counts 2, 0, 1, 0 give 2 regions,
     * so markers are drawn; all four regions or none gives false.
     */
    public boolean shouldDrawMarkers() {
        // Count the corner regions that have at least one marker
        int regionCount = Math.min(cornerStatus[0].count, 1) +
            Math.min(cornerStatus[1].count, 1) +
            Math.min(cornerStatus[2].count, 1) +
            Math.min(cornerStatus[3].count, 1);
        return regionCount >= 1 && regionCount <= 3;
    }
}
