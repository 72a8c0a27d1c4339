/*
 * Runs Iterators.run on a template paragraph whose runs carry field names, and checks the text
 * each run receives. A parameter, an expression, and a document property with its own ${}
 * substitution each fill a run. An empty field name leaves "old", and a missing parameter gives
 * "".
 */
package com.hg.doc;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;

public class FieldValueResolverTest {

	@Test
	public void renderFillsFieldRuns() throws Exception {
		Document2 template = new Document2();
		template.properties.put("title", "Report ${name}");
		Paragraph2 p = new Paragraph2(template);
		template.paragraphs.add(p);
		String[] fields = {"P.Name", "{n*2}", "M.title", "", "P.missing"};
		for (int i = 0; i < fields.length; i++) {
			TextRun2 run = p.createRun();
			run.text = "old";
			run.fieldName = fields[i];
		}
		HashMap params = new HashMap();
		params.put("name", "Ann");
		params.put("n", "4");
		ArrayList runs = ((Element3) Iterators.run(null, template, params).paragraphs.get(0)).children;
		// Trace: "P.Name" reads parameter name = "Ann"; "{n*2}" with n = "4" gives "8"; "M.title"
		// gives "Report ${name}", then "Report Ann"; "" keeps "old"; "P.missing" gives "".
		String[] expected = {"Ann", "8", "Report Ann", "old", ""};
		for (int i = 0; i < expected.length; i++)
			assertEquals(fields[i], expected[i], ((TextRun2) runs.get(i)).text);
	}
}
