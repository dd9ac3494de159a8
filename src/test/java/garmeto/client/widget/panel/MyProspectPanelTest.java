package garmeto.client.widget.panel;

import static org.junit.jupiter.api.Assertions.*;

import garmeto.arch.metadata.MetaProspect;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class MyProspectPanelTest
{
	@Test
	void quickSearchIndexComesFromTheSavedProspect() throws Exception
	{
		MyProspectPanel panel = new MyProspectPanel();
		// The prospect below is written to the same file the panel reads its quick search index
		// from.
		File file = new File(panel.getPersistentFile());

		// a saved prospect with unset (missing or empty) fields and a ':' in the interest
		MetaProspect saved = new MetaProspect();
		saved.setRelationship("Dating");
		saved.setGender("Female");
		saved.setAge("");
		saved.setCityState("Perth/WA");
		saved.setInterest("music: jazz");
		saved.save(file);
		byte[] before = Files.readAllBytes(file.toPath());

		String index = panel.getQuickSearchIndex();

		// relationship:gender:age:zodiac:country:cityState:language:education:occupation:religion:height:weight:interest
		assertEquals("Dating:Female:Any:Any:Any:Perth/WA:Any:Any:Any:Any:Any:Any:music  jazz", index);
		// Thirteen fields when split on ':' shows that no ':' from a value survived.
		assertEquals(13, index.split(":").length);

		// not initialised: saving leaves the file as it is
		panel.saveState();
		assertArrayEquals(before, Files.readAllBytes(file.toPath()));
	}
}
