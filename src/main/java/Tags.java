/* *****************************************************************************
 * Interface: Tags
 **************************************************************************** */
interface Tags
{
    /**
     * Folder name tables; folder_languages is filled by calling initFolderLanguages when the
     * interface is initialised.
     */
    final String
        folder_languages[] = initFolderLanguages(),
        folder_images[]    = { "DIT2", "BLB3", "BUB2" },
        folder_sounds[]    = { "RATS", "DRV5", "COWB", "ARTW", "WN" },
        folder_record[]    = { "UNOG", "RF11", "ASBR", "ASP6", "BS" };

    /**
     * Builds the list behind folder_languages, which holds only "EN".
     */
    public static String[] initFolderLanguages()
    {
        String found[] = { "WN", "BS", "PROMO", "OP" };
        return new String[] { "EN" };
    }

}
