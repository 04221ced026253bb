/*
 * Loads the native smart-card library from the working directory, trying a 64-bit variant when the
 * load error mentions both 32-bit and 64-bit, and declares the native calls used by JSmartCard.
 */
package transpo.system.jsmartcard;

import javax.swing.JOptionPane;

public class JSmartNatif
{
    /**
     * Equals what returnIntCode computes for status bytes 90 00.
     */
    public static final int RTC_SUCCESS = 0x90;
    public static native String initSession() throws JSmartException;
    public static native int waitForRelease(String srcName)throws JSmartException;
    public static native int OnPowerOnCard(String srcName)throws JSmartException;
    public static native byte[] OnReadFile(String srcName, String scriptName)throws JSmartException;

    /**
     * Must succeed before the native methods are called; it returns false after showing a warning
     * when no library loads.
     */
    public static boolean init() {
        try {
            System.load(System.getProperty("user.dir")+"/SmartCard.dll");
            return true;
        }catch (UnsatisfiedLinkError e ){
            // The 64-bit file is tried only when the message names both word sizes; if that also
            // fails, the same warning follows.
            if( e.getMessage().contains("32-bit") && e.getMessage().contains("64-bit")){
                try {
                    System.load(System.getProperty("user.dir")+"/SmartCard-64.dll");
                    return true;
                }catch (Exception | UnsatisfiedLinkError ex){
                    ex.printStackTrace();
                }
            }
            JOptionPane.showMessageDialog(null,
                    "Impossible de charger le fichier SmartCard.dll",
                    "Lecture de carte à puce",
                    JOptionPane.WARNING_MESSAGE);
            e.printStackTrace();
            return false;
        }
        catch (Exception e) {
            // Same fallback as above, for non-link exceptions from the first load.
            if( e.getMessage().contains("32-bit") && e.getMessage().contains("64-bit")){
                try {
                    System.load(System.getProperty("user.dir")+"/SmartCard-64.dll");
                    return true;
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }
            JOptionPane.showMessageDialog(null,
                    "Impossible de charger le fichier SmartCard.dll",
                    "Lecture de carte à puce",
                    JOptionPane.WARNING_MESSAGE);
            e.printStackTrace();
            return false;
        }
    }
}
