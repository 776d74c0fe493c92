import javax.microedition.lcdui.Image;

public final class AdImageLoader {

    /* loadAdImage - preloads the logo graphic once, if requested.
     * The ad name and the other flags are not used.
     */

    static Image adImage=null;
    /**
     * Only preLoadLogo is read; the image is loaded once and kept while adImage stays non-null.
     */
    public static final void loadAdImage(String adName, boolean preLoadAd0, boolean preLoadAd1, boolean preLoadAd2, boolean preLoadLogo){

         try{
            if (preLoadLogo && adImage==null)
                 adImage = Image.createImage("/ig_new.png");
         }catch (Exception e){

         }

    }//loadAdImage



}
