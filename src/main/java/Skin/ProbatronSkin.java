package Skin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * All state is static, so only one validation run can happen per JVM at a time.
 */
public class ProbatronSkin
{
	/**
	 * Stores the XML parsing errors of the current file.
	 */
	private static String XMLErrorMessage = "";

	/**
	 * Stores the messages of schema-validation of the current file.
	 */
	private static String schemaErrorMessage = "";

	/**
	 * Stores errors due to schematron-validation of the current file.
	 */
	private static String schematronErrors = "";
	
	/**
	 * Stores warnings due to schematron-validation of the current file.
	 */
	private static String schematronWarnings = "";
	
	/**
	 * Stores manual checks due to schematron-validation of the current file.
	 */
	private static String schematronManualChecks = "";

	/**
	 * The writer.
	 */
	private static PrintWriter writer;

	/**
	 * The name of the output file.
	 */
	private static String outputFileName;

	/**
	 * The summary of all validated XML test documents.
	 */
	private static String summary = "";
	
	/**
	 * Overall test result. Initially it will be set to "Passed"
	 */
	private static String pass = "Passed";
	
	/**
	 * Main method.
	 * @param args
	 */
	@SuppressWarnings("resource")
	public static void main(String[] args) throws IOException, ParserConfigurationException, SAXException
	{
		// check for Test Name to be used in output file as an input args.
		String testName = "Result";
		if (args.length >= 1)
		{
			// A blank or whitespace-only name falls back to "Result".
			if(args[0] != null && !args[0].trim().equals(""))		
			testName = args[0];
		}
		
		// Open the output file
		outputFileName = testName + "_" + new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(Calendar.getInstance().getTime()) + ".txt";
		// The IN and OUT folders must already exist. A second run with the same test name in the same
		// second overwrites the earlier report.
		if (!new File("IN").isDirectory())
			throw new FileNotFoundException("IN (no such folder)");
		writer = new PrintWriter("OUT" + File.separator + outputFileName, "UTF-8");

		// Start validating the document one by one
		File folder = new File("IN");
		// Every entry, subdirectories included, is passed on, in no guaranteed order.
		for (File fileEntry : folder.listFiles())
		{
			// validate the file
			callJAR("IN" + File.separator + fileEntry.getName(), outputFileName, "hai.sch");
			writer.println("\n##############################################################");
		}
		
		// close files
		writer.close();

		// add overall summary
		addSummary();
		
		System.out.println("\nCompleted Validation");
	}

	/**
	 * Call the probatron.jar (Schematron validator)
	 * @param file
	 * @throws IOException 
	 * @throws SAXException 
	 * @throws ParserConfigurationException 
	 */
	private static void callJAR(String file, String outputFileName, String schematron) throws IOException, ParserConfigurationException, SAXException
	{
		InputStream is = null;
		ByteArrayOutputStream baos = null;
		
		// setup error messages
		XMLErrorMessage = "";
		schemaErrorMessage = "";
		schematronErrors = "";
		schematronWarnings = "";
		schematronManualChecks = "";
		
		// Also print to console
		System.out.println("\nProcessing: "+file.replace("IN" + File.separator, ""));
		writer.println(file.replace("IN" + File.separator, "") + "      \n");

		// Call schema validator
		validateSchema(file); 

		// if XML error found, then output that directly
		if (!XMLErrorMessage.equals("")) 
		{
			// A parse failure is moved into the schema message so that outputMessages reports it
			// under the schema section. Schematron is skipped for that file.
			schemaErrorMessage += XMLErrorMessage;
		}
		else // No XML errors, so proceed with schematron validation
		{
			// Java command to get it run
			ProcessBuilder pb = new ProcessBuilder("java","-jar","probatron.jar", file,schematron);
		
			// Get error messages to handle exceptions thrown at run time
			try
			{
				// Standard output is discarded here so that a full pipe cannot block the validator.
				Process prs = pb.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
				is = prs.getErrorStream();
				byte[] b = new byte[1024];
				int size = 0;
	
				// collect error stream in text form to parse exceptions thrown
				baos = new ByteArrayOutputStream();
				while ((size = is.read(b)) != -1)
				{
					baos.write(b, 0, size);
				}
				String javaErrorString = new String(baos.toByteArray());
				if (javaErrorString.length() > 0)
				{
					// parse it for error messages to tabulate the result
					parseJavaAbortion(javaErrorString);
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
				parseJavaAbortion(e.toString());
			}
			finally
			{
				try
				{
					if (is != null)
						is.close();
					if (baos != null)
						baos.close();
				}
				catch (Exception e)
				{
				}
			}
	
			// Get the output stream to process output
			try
			{
				// The validator runs a second time here. The first run is read only for standard
				// error, this one only for standard output, so each file costs two JVM launches.
				Process prs = pb.redirectOutput(ProcessBuilder.Redirect.PIPE).redirectError(ProcessBuilder.Redirect.DISCARD).start();
				is = prs.getInputStream();
				byte[] b = new byte[1024];
				int size = 0;
	
				// collect output stream in text form to parse schematron results
				baos = new ByteArrayOutputStream();
				while ((size = is.read(b)) != -1)
				{
					baos.write(b, 0, size);
				}
				// Parse schematron output to collect error messages
				parseSchematronOutput(new String(baos.toByteArray()));
			}
			catch (IOException e)
			{
				e.printStackTrace();
				parseJavaAbortion(e.toString());
			}
			finally
			{
				try
				{
					if (is != null)
						is.close();
					if (baos != null)
						baos.close();
				}
				catch (Exception e)
				{
				}
			}
		}

		// Print the results in the file and overall summary to the console
		outputMessages(file.replace("IN" + File.separator, ""));
	}

	// Load the xml file and validate against CDA Schema File
	private static void validateSchema(String xml) throws ParserConfigurationException, SAXException, IOException
	{
		// Instantiate DOM parser
		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
		documentBuilderFactory.setNamespaceAware(true);
		// Do not resolve external entities
		documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		documentBuilderFactory.setExpandEntityReferences(false);
		DocumentBuilder parser = documentBuilderFactory.newDocumentBuilder();
		Document document = null;

		// Parse the document and if errors, record them and exit.
		try
		{
			document = parser.parse(new File(xml));
		}
		catch (Exception e)
		{
			XMLErrorMessage += "<Error : 1>\n";
			XMLErrorMessage += e.toString();
			XMLErrorMessage += "\n----------------------------------------\n";
			// exit the method as need not proceed further
			return; 
		}

		// Parse schema file
		SchemaFactory factory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
		// This path is resolved against the working directory. The schema is reloaded for every
		// input file.
		Source schemaFile = new StreamSource(new File("CDA schemas/infrastructure/cda/CDA_SDTC.xsd"));
		Schema schema = factory.newSchema(schemaFile);

		// Create Validator to validate XML against schema
		Validator validator = schema.newValidator();

		// Validate Schema
		try
		{
			// With no ErrorHandler set, the first schema error is thrown, so at most one schema
			// error is recorded per file.
			validator.validate(new DOMSource(document));
		}
		catch (SAXException e)
		{
			// Schema Validation errors found
			schemaErrorMessage += "<Error : 1>\n";
			schemaErrorMessage += e.toString();
			schemaErrorMessage += "\n----------------------------------------";
		}
	}

	/**
	 * Add files processed and overall summary at the beginning of result file
	 * @throws IOException
	 */
	private static void addSummary() throws IOException
	{
		// Open actual result file to get content out of it
		RandomAccessFile file = new RandomAccessFile(new File("OUT" + File.separator + outputFileName), "rw");
		// The whole report is held in memory, and its length must fit in an int.
		byte[] text = new byte[(int) file.length()];
		file.readFully(text);
		
		// Add summary of all test cases executed in test result file
		file.seek(0);
		file.write(("Overall Test Result: " +pass+"\n\n").getBytes());
		file.write(("Summary: \n").getBytes());
		file.write(summary.getBytes());
		file.write(("\n##############################################################\n").getBytes());
		file.write(text);
		file.close();
	}

	/**
	 * Gets the error messages for a document, tabulate and write to file and console.
	 * @param fileName
	 */
	private static void outputMessages(String fileName) throws IOException
	{
		// Check whether there are errors
		if (schemaErrorMessage.trim().equals("") && schematronErrors.trim().equals("") && schematronWarnings.trim().equals("") && schematronManualChecks.trim().equals(""))
		{
			System.out.println("Valid");
			writer.println("Valid\n");
			summary += fileName + "\t" + "Valid " + "\n";
		}
		else
		{
			// Once a file fails, the overall result stays "Failed" for the rest of the run.
			pass="Failed";
			System.out.println("Invalid");
			writer.println("Invalid\n");
			summary += fileName + "\t" + "Invalid " + "\n";
		}
		writer.println("\n========================================\n");
		writer.println("<<<CDA XML Schema with SDTC Extensions>>>\n");
		if(schemaErrorMessage.equals("")) writer.println("No issues found");
		else writer.println(schemaErrorMessage);
		writer.println("\n========================================\n");
		writer.println("<<<HAI Normative Release 1 Schematron Schema (Errors)>>>\n");
		if(schematronErrors.equals("")) writer.println(   "No issues found"    );
		else writer.println(schematronErrors);
		writer.println("----------------------------------------");
		writer.println("\n========================================\n");
		
	}

	/**
	 * Unused reporting hook; does nothing.
	 * @param message
	 */
	private static void printToReport(String message)
	{
	}

	/**
	 * Parses the error stream to collect exceptions tabulate and write in output file
	 * @param inputString
	 */
	private static void parseJavaAbortion(String inputString)
	{
		String[] lines = inputString.split("\n");
		int offset = 0;
		if (!schemaErrorMessage.equals(""))
		{
			// Numbering continues after an existing schema entry. With one schema error, the
			// stderr lines become Error 2, 3 and so on.
			offset+=1;
		}
		for (int i = 0; i < lines.length; i++)
		{
			// Only the lines before the first "Exception in thread" are kept, so the stack trace
			// is not copied into the report.
			if (lines[i].trim().startsWith("Exception in thread"))
			{
				break;
			}
			schemaErrorMessage += (schemaErrorMessage.equals("") ? "" : "\n") + "<Error : " + (i + offset + 1) + ">\n";
			schemaErrorMessage += lines[i];
			
		}
	}

	/**
	 * Parses the output stream and collect messages and tabulate and write in output file.
	 * @param inputString
	 */
	private static void parseSchematronOutput(String inputString)
	{
		String[] lines = inputString.split("\n");
		int iEntry = 1;
		String location = "";
		String test = "";

		String text = "";
		for (int iLine = 0; iLine < lines.length; iLine++)
		{
			String thisLine = lines[iLine].trim().replace("&gt;", ">").replace("&lt;", "<");
			if (thisLine.startsWith("<svrl:failed-assert"))
			{
				// The +10 skips the text location=" and the value runs to the next quote. The
				// attribute must be on the same line as the tag.
				location = thisLine.substring(thisLine.indexOf("location=\"") + 10, thisLine.length()).split("\"")[0];
				// The +26 is the length of <svrl:failed-assert test=". This matches only when test
				// is the first attribute.
				test = thisLine.substring(thisLine.indexOf("<svrl:failed-assert test=\"") + 26, thisLine.length()).split("\"")[0];
			}
			// Each one-line svrl:text becomes one error entry. It is paired with the location and
			// test of the most recent failed-assert.
			if (thisLine.startsWith("<svrl:text>"))
			{
				// Check for HAI errors
				text = thisLine.replace("<svrl:text>", "").replace("</svrl:text>", "");

				// Tabulate the error to display
				schematronErrors += "----------------------------------------\n";
				schematronErrors += "<Error : " + iEntry + ">\n";
				schematronErrors += text + "\n\n";
				schematronErrors += "Location   :" + location +"\n\n";
				schematronErrors += "Test    :" + test + "\n";

				// increment the error counter
				iEntry++;
			}
		}
	}
}
