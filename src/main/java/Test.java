/*
 * Parses one fixed local file with HtmlCleaner and prints elapsed milliseconds twice: once after
 * cleaning and once after pretty-printing the cleaned tree to standard output. It then builds a
 * tag provider from a config file.
 */
import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;

import org.htmlcleaner.CleanerProperties;
import org.htmlcleaner.ConfigFileTagProvider;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.PrettyXmlSerializer;
import org.htmlcleaner.TagNode;
import org.htmlcleaner.XPatherException;
import org.jdom.JDOMException;

public class Test {


	public static void main(String[] args) throws IOException, JDOMException, XPatherException { 
	
		// This is the only start time, so the second printed value includes the cleaning time as
		// well as the serialization time.
		long startMillis = System.currentTimeMillis();

		HtmlCleaner cleaner = new HtmlCleaner();

		// The serializer below is given these same properties, so the options set here affect both
		// parsing and output.
		CleanerProperties props = cleaner.getProperties();
		props.setUseCdataForScriptAndStyle(true);
		props.setRecognizeUnicodeChars(true);
		props.setUseEmptyElementTags(true);
		props.setAdvancedXmlEscape(true);
		props.setTranslateSpecialEntities(true);
		props.setBooleanAttributeValues("empty");

		// clean reads and parses the whole file before returning; if the file is missing, the
		// IOException propagates out of main.
		TagNode tagNode = cleaner.clean(new File("c:/temp/htmlcleanertest/1.xml"));

		System.out.println("vreme: "+(System.currentTimeMillis() - startMillis));

		// writeXmlToStream closes the stream it writes to: System.out stays open behind this one
		new PrettyXmlSerializer(props).writeXmlToStream(tagNode, new FilterOutputStream(System.out) {
			// Flushing instead of closing still pushes any buffered bytes through to System.out
			// before the serializer returns.
			public void close() throws IOException {
				flush();
			}
		});

		System.out.println("vreme: "+(System.currentTimeMillis() - startMillis));

		ConfigFileTagProvider fileTagProvider = new ConfigFileTagProvider(new File("default.xml"));
	}
}
