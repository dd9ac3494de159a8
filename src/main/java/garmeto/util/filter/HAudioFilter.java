package garmeto.util.filter;

/**
 * Filter for sound files: 0 = WAV, 1 = AU, 2 = AIFF, 3 = MIDI, 4 = RMF, -1 = all.
 */
public class HAudioFilter extends HFileFilter 
{
	private static final String[] NAMES = { "WAV Sounds", "AU Sounds", "AIFF Sounds", "MIDI Sounds", "RMF Sounds" };
	private static final String[][] TYPES = { {"wav"}, {"au"}, {"aiff", "aif"}, {"mid", "midi"}, {"rmf"} };

	/**
	 * @param type the sound type, -1 for all sounds.
	 */
	public HAudioFilter(int type) {
		super(type < 0 ? "Audio Files" : NAMES[type], TYPES, type);
	}
}
