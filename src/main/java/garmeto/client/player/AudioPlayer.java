package garmeto.client.player;

import garmeto.ResourceLocater;
import garmeto.arch.core.FileConstant;
import garmeto.client.widget.dialog.HOptionDialog;
import garmeto.util.filter.HAudioFilter;

import java.applet.Applet;
import java.awt.Component;
import java.io.File;
import java.net.URL;

import javax.swing.SwingUtilities;

/**
 * Audio player class. This class plays audio using the <code>Applet</code>
 * audio clip method.
 */
public class AudioPlayer {

    protected AudioPlayer() {
        
    }
    
    /**
     * Plays the audio file present at <code>path</code> path. If <code>path</code>
     * corresponds to a file not found in default audio theme, its treated 
     * as a relative or absolute path depending on <code>path</code>.
     * 
     * @param c Component parent of any error dialog
     * @param path String complete audio file path or relative path w.r.t. default theme.
     */
    public static void play(Component c, String path) {
        String filePath = path != null ? path.trim() : null ;
        if (filePath != null && filePath.length() > 0) {
            if (!(new File(filePath).exists()) && !filePath.startsWith(File.separator)) {
                filePath = FileConstant.AUDIO_THEME_DIR + filePath ;
            }
            try {
                URL url = ResourceLocater.getJarURL(filePath) ;
                if (url != null) {
                    play(url) ;
                }
                else {
                    playCustom(c, filePath) ;
                }
            }
            catch (Exception e) {
                HOptionDialog.showMessageDialog(c, "Garmeto - Invalid Audio File", "<html>"
                        + "Exception occured while playing selected audio file <b>" + filePath
                        + "</b>.</html>") ;
            }
        }
        else{
            HOptionDialog.showMessageDialog(c, "Garmeto - Invalid Audio File", "<html>"
                    + "Selected audio file <b>" + filePath + "</b> is invalid.</html>") ;
        }
    }
    
    private static void playCustom(Component c, String filePath) throws Exception {
        File file = new File(filePath) ;
        HAudioFilter filter = new HAudioFilter(0) ;
        String fileName = file.getName() ;
        if (file.exists() && !file.isDirectory() && filter.accept(file)) {
            play(file) ;
        }
        else {
            HOptionDialog.showMessageDialog(c, "Garmeto - Invalid Audio File", "<html>"
                    + "Selected audio file <b>" + fileName + "</b> is not supported.</html>") ;
        }        
    }
    
    /**
     * Plays the audio file represented by <code>file</code>.
     * 
     * @param file File audio utility file
     */
    public static void play(File file) throws Exception {
        play(file.toURI().toURL()) ;
    }
    
    /**
     * Plays an audio file represented as an URL.
     * 
     * @param url URL audio file url
     */
    public static void play(final URL url) {
        if (url != null) {
        	SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					Applet.newAudioClip(url).play() ;
				}
			}) ;
        }
    }
}
