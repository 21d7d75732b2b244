package stubs.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Collections;

import org.junit.Test;

/** The server stand-in's scanword data: every cell covered, crossings agree, answers start beside their questions. */
public class ScanwordsDataTest {

	@Test
	public void dataHasNoFaultsAndAClashIsFound() throws Exception {
		final Scanwords scanwords = new Scanwords(new File("stubs/server-data"));
		assertEquals(Collections.emptyList(), scanwords.check());

		// ГУСИ crosses УХО in cell 1,1: a different letter there must be reported.
		final Scanwords.Question first = scanwords.issue(104).scanwords.get(0).questions.get(0);
		first.answer = "ГОСИ";
		assertTrue(scanwords.check().toString(), scanwords.check().toString().contains("cell 1,1 is О and У"));
	}
}
