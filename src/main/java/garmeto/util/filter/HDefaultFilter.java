package garmeto.util.filter;

/**
 * Filter that accepts all files and directories.
 */
public class HDefaultFilter extends HFileFilter 
{
	public HDefaultFilter() {
		super("All Files", null, -1);
	}
}
