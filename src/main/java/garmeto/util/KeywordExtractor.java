/*
 * Turns free text into an array of keywords. The text is lowercased and padded with spaces, each
 * REMOVABLE pattern is replaced with a space in array order, and the trimmed result is split on
 * single whitespace characters. getKeywords() builds its text from a MetaProfile's interest,
 * occupation, religion and zodiac, so it needs the profile constructor; the no-argument
 * constructor only suits getKeywords(String).
 */
package garmeto.util;

import garmeto.arch.metadata.MetaProfile;

import java.io.File;

public class KeywordExtractor {
	private MetaProfile md;
	
	/**
	 * Word patterns need whitespace on both sides, and replaceAll does not reuse a matched space.
	 * So " the the cat " becomes " the cat " in a single pass. Later patterns strip punctuation,
	 * control characters and one- or two-character alphanumeric tokens. "\\s\\s" halves runs of
	 * spaces only once, so the split may still produce empty strings.
	 */
	public static final String[] REMOVABLE = new String[] {"\\sare\\s","\\swas\\s","\\swere\\s","\\shas\\s","\\shave\\s","\\shad\\s",
		"\\sthe\\s","\\sand\\s","\\sshe\\s","\\shim\\s","\\shis\\s","\\sher\\s","\\swho\\s","\\swhat\\s","\\swhere\\s","\\swhen\\s",
		"\\showever\\s","\\sever\\s","\\show\\s","\\sother\\s","\\sothers\\s","\\sthat\\s","\\stherefore\\s","\\sthere\\s",
		"\\shence\\s","\\ssomething\\s","\\sthing\\s","\\swith\\s","\\sout\\s","\\syou\\s","\\smine\\s","\\sown\\s","\\seven\\s",
		"\\scan\\s","\\snot\\s","\\scannot\\s","\\srather\\s","\\sbecause\\s","\\ssuch\\s","\\smake\\s","\\smaking\\s","\\ssee\\s", 
		"\\ssaw\\s","\\sseen\\s","\\sset\\s","\\sthan\\s","\\sthen\\s","\\stheir\\s","\\snew\\s","\\sfor\\s","\\sfrom\\s","\\sthis\\s",
		"\\sthese\\s","\\salso\\s","\\sbut\\s","\\scould\\s","\\sshall\\s","\\sshould\\s","\\swill\\s","\\sought\\s","\\smay\\s","\\slike\\s",
		"\\sdislike\\s","\\shate\\s",",\\s","\\s,","\\p{Punct}","\\p{Cntrl}","\\s\\p{Alnum}\\s","\\s\\p{Alnum}\\p{Alnum}\\s","\\s\\s" };
	
	public KeywordExtractor() {
	}
	
	public KeywordExtractor(MetaProfile md) {
		this.md = md;
	}
	
	public String[] getKeywords() {
		String keywords = null;
		keywords = TagExtractor.extractLineText(md.getInterest());
		keywords += " " +md.getOccupation();
		keywords += " " +md.getReligion();
		keywords += " " +md.getZodiac();
		
		keywords = removeNonKeywords(keywords);
		return keywords.split("\\s");
	}
	
	public String[] getKeywords(String content) {
		String keywords = TagExtractor.extractLineText(content);
		keywords = removeNonKeywords(keywords);
		return keywords.split("\\s");
	}
	
	public String removeNonKeywords(String keywords) {
		keywords = keywords.toLowerCase();
		// Padding lets the first and last words match the patterns that require surrounding
		// whitespace.
		keywords = " " +keywords +" ";
		if (keywords != null && keywords.length() > 0) {
			for (int i=0; i<REMOVABLE.length; i++)
				keywords = keywords.replaceAll(REMOVABLE[i], " ");
		}
		return keywords.trim();
	}
	
	/**
	 * Prints the keywords of each readable file named on the command line.
	 */
	public static void main(String[] args) {
		if (args != null && args.length > 0) {
			File file;
			for (int i=0; i<args.length; i++) {
				file = new File(args[i]);
				if (file.exists() && !file.isDirectory() && file.canRead()) {
					try {
						String content = DataIOHandler.read(file);
						KeywordExtractor ke = new KeywordExtractor();
						String[] keywords = ke.getKeywords(content);
						System.out.println("File: " +file.getAbsolutePath());
						if (keywords != null && keywords.length > 0) {
							System.out.print("Keywords: ");
							for (int j=0; j<keywords.length; j++) {
								System.out.print("[" +keywords[j] +"]");
								if (j < (keywords.length -1))
									System.out.print(" ");
							}
							System.out.println("\nTotal keywords = " +keywords.length);
						}
						else
							System.out.println("No keywords found!");
					}
					catch (Exception exp) {
						exp.printStackTrace();
					}
				}
				else
					System.out.println("Unable to read file=" +file.getAbsolutePath() +"!");
			}
		}
	}
}
