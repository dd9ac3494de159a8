package garmeto.client.widget.factory;

import garmeto.arch.metadata.MetaFile;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Meta data factory will glue all of the parse work to create the meta data object.
 */
public class MetaFileFactory
{
    /**
     * Factory class no instance required.
     */
    protected MetaFileFactory()
    { }
    
    /**
     * Create the <code>MetaFile</code> object.
     * @param metaFileNode The xml meta file node.
     * @return <code>MetaFile</code> object.
     * @throws Exception If unable to parse the node.
     */
    public static MetaFile createMetaFile(Node metaFileNode) throws Exception
    {
        String metaFile_name = null;
        String metaFile_timestamp = null;
        String metaFile_description = null;
        String metaFile_size = null;
        
        NodeList metaFile_data = metaFileNode.getChildNodes();
        int metaFile_size_data = metaFile_data.getLength();
        
        for (int i = 0; i < metaFile_size_data; i++)
        {
            Node item = metaFile_data.item(i);
            String metaFile_item = item.getNodeName();
            
            if (metaFile_item != null)
            {
                metaFile_item = metaFile_item.trim();
                
                if (metaFile_item.compareTo("name") == 0)
                    metaFile_name = item.getTextContent();
                else if (metaFile_item.compareTo("timestamp") == 0)    
                    metaFile_timestamp = item.getTextContent();
                else if (metaFile_item.compareTo("description") == 0)
                    metaFile_description = item.getTextContent();
                else if (metaFile_item.compareTo("size") == 0)
                    metaFile_size = item.getTextContent();
            }
        }
        
        return new MetaFile(metaFile_name, metaFile_timestamp, metaFile_description, metaFile_size);
    }

}
