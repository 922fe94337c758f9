package se.galdevik.link;

/**
 * Both methods take an animate flag, so callers choose between a transition and an immediate
 * change.
 */
public interface ToolbarController {
    /**
     * Shows the actionbar toolbar
     * @param animate if set to true the show will be animated, if set to false it will happen instantly
     */
    public void showToolbar(boolean animate);

    /**
     * Hides the actionbar toolbar
     * @param animate if set to true the hiding will be animated, if set to false it will happen instantly
     */
    public void hideToolbar(boolean animate);

}
