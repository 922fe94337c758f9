package se.galdevik.link.util;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Class to get text files located in the assets folder.
 *
 */
public class AssetsUtil {

    /**
     * Attempts to retrieve the contents of a text file in the assets folder.
     *
     * @param context  Activity context
     * @param filename Name of the file in the assets folder
     * @return The text contained in the indicated file, null if unable to retrieve file
     */
    public static CharSequence readAssetsTextFile(Context context, String filename) {
        if (context == null) {
            return null;
        }

        AssetManager assetManager = context.getAssets();

        // The platform default charset decodes the file. Line endings become '\n', and trim() then
        // drops the final newline and any outer whitespace.
        try {
            InputStream inputStream = assetManager.open(filename);
            BufferedReader bufferReader = new BufferedReader(new InputStreamReader(inputStream));

            StringBuilder stringBuilder = new StringBuilder();

            String line;
            while ((line = bufferReader.readLine()) != null) {
                stringBuilder.append(line);
                stringBuilder.append('\n');
            }

            bufferReader.close();
            return stringBuilder.toString().trim();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

}
