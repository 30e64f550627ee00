/*
 * Stand-in for the outside probatron.jar Schematron validator, which no registry serves.
 * Started as "java -jar probatron.jar <document> <schematron>", it hands the Schematron work to
 * ph-schematron-pure and writes what ProbatronSkin reads: SVRL failed asserts on standard output,
 * or, when the document or the schematron can't be read or used, the reason on standard error.
 */
package probatron;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

import com.helger.schematron.pure.SchematronResourcePure;
import com.helger.schematron.pure.errorhandler.CollectingPSErrorHandler;
import com.helger.schematron.svrl.SVRLFailedAssert;
import com.helger.schematron.svrl.SVRLHelper;
import com.helger.schematron.svrl.jaxb.SchematronOutputType;

public class Main
{
	public static void main(String[] args)
	{
		File document = new File(args[0]);
		File schematron = new File(args[1]);
		CollectingPSErrorHandler errors = new CollectingPSErrorHandler();
		SchematronResourcePure resource = SchematronResourcePure.fromFile(schematron).setErrorHandler(errors);
		if (!resource.isValidSchematron())
		{
			System.err.println("Schematron cannot be used: " + schematron);
			errors.getAllErrors().forEach(e -> System.err.println(e.getAsString(null)));
			System.exit(1);
		}
		SchematronOutputType svrl;
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Document doc = factory.newDocumentBuilder().parse(document);
			svrl = resource.applySchematronValidationToSVRL(doc, document.toURI().toString());
		}
		catch (Exception e)
		{
			System.err.println("Document cannot be validated: " + document);
			System.err.println(e);
			System.exit(1);
			return;
		}
		StringBuilder out = new StringBuilder("<svrl:schematron-output xmlns:svrl=\"http://purl.oclc.org/dsdl/svrl\">\n");
		for (SVRLFailedAssert failed : SVRLHelper.getAllFailedAssertions(svrl))
		{
			out.append("<svrl:failed-assert test=\"").append(escape(failed.getTest()))
				.append("\" location=\"").append(escape(failed.getLocation())).append("\">\n")
				.append("<svrl:text>").append(escape(failed.getText().trim().replaceAll("\\s+", " "))).append("</svrl:text>\n")
				.append("</svrl:failed-assert>\n");
		}
		System.out.print(out.append("</svrl:schematron-output>\n"));
	}

	private static String escape(String value)
	{
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
