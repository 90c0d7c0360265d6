package app.dialogs;

/**
 * Told what the user did in the quick import dialog: picked the shown image (which is then left
 * out of later quick imports), or cleared the dialog.
 */
public interface GalleryListener {
    /**
     * Receives the picked image's URI as a string.
     */
    void exclude(String uri);

    void clear();
}
