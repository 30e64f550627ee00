package Skin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each run is the program as users start it: a fresh JVM in a temporary working folder that holds
 * copies of the project's hai.sch, CDA schema and built probatron.jar.
 */
class ProbatronSkinTest
{
	private static final String SCHEMA = "CDA schemas/infrastructure/cda/CDA_SDTC.xsd";

	private static final String VALID = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
		+ "<ClinicalDocument xmlns=\"urn:hl7-org:v3\" xmlns:sdtc=\"urn:hl7-org:sdtc\">\n"
		+ "<typeId root=\"2.16.840.1.113883.1.3\" extension=\"POCD_HD000040\"/>\n"
		+ "<templateId root=\"2.16.840.1.113883.10.20.5.4.25\"/>\n"
		+ "<id root=\"1.2.3\"/>\n"
		+ "<code code=\"51897-7\" codeSystem=\"2.16.840.1.113883.6.1\"/>\n"
		+ "<title>HAI report</title>\n"
		+ "<effectiveTime value=\"20261215\"/>\n"
		+ "<confidentialityCode code=\"N\"/>\n"
		+ "<recordTarget><sdtc:raceCode code=\"1\"/></recordTarget>\n"
		+ "</ClinicalDocument>\n";

	@TempDir
	Path dir;

	/** The PATH on which the program looks for the java that starts the validator. */
	private String path = System.getenv("PATH");

	@Test
	void reportsEachDocumentOfTheJob() throws Exception
	{
		setUp(true);
		write("valid.xml", VALID);
		write("hai.xml", VALID.replace(" value=\"20261215\"", ""));
		write("xsd.xml", VALID.replace("<id root=\"1.2.3\"/>\n", ""));
		write("broken.xml", "<ClinicalDocument xmlns=\"urn:hl7-org:v3\">");

		String report = run("Job", "Job_");

		assertTrue(report.startsWith("Overall Test Result: Failed\n"), report);
		for (String line : new String[] {"valid.xml\tValid ", "hai.xml\tInvalid ", "xsd.xml\tInvalid ", "broken.xml\tInvalid "})
			assertTrue(report.contains("\n" + line + "\n"), line);
		assertTrue(section(report, "valid.xml").contains("Valid\n"));
		String hai = section(report, "hai.xml");
		assertTrue(hai.contains("<Error : 1>\nA HAI report must give its effectiveTime a value.\n"), hai);
		assertTrue(hai.contains("Location   :/cda:ClinicalDocument\n"), hai);
		assertTrue(hai.contains("Test    :cda:effectiveTime/@value\n"), hai);
		String xsd = section(report, "xsd.xml");
		assertTrue(xsd.contains("<<<CDA XML Schema with SDTC Extensions>>>\n\n<Error : 1>\norg.xml.sax.SAXParseException; cvc-complex-type"), xsd);
		String broken = section(report, "broken.xml");
		assertTrue(broken.contains("<Error : 1>\norg.xml.sax.SAXParseException"), broken);
		assertTrue(broken.contains("(Errors)>>>\n\nNo issues found"), broken);
	}

	@Test
	void blankTestNameFallsBackToResultAndPasses() throws Exception
	{
		setUp(true);
		write("valid.xml", VALID);

		String report = run(" ", "Result_");

		assertTrue(report.startsWith("Overall Test Result: Passed\n"), report);
	}

	@Test
	void recordsTheValidatorsStandardError() throws Exception
	{
		setUp(false);
		write("valid.xml", VALID);

		String report = run("NoSchematron", "NoSchematron_");

		assertTrue(report.contains("\nvalid.xml\tInvalid \n"), report);
		assertTrue(section(report, "valid.xml").contains("Extensions>>>\n\n<Error : 1>\nSchematron cannot be used: hai.sch"), report);
	}

	@Test
	void readsALargeValidatorOutputWithoutHanging() throws Exception
	{
		setUp(false);
		Files.writeString(dir.resolve("hai.sch"), "<sch:schema xmlns:sch=\"http://purl.oclc.org/dsdl/schematron\">"
			+ "<sch:ns prefix=\"cda\" uri=\"urn:hl7-org:v3\"/><sch:pattern><sch:rule context=\"cda:entry\">"
			+ "<sch:assert test=\"@typeCode\">An entry must have a typeCode.</sch:assert></sch:rule></sch:pattern></sch:schema>");
		write("entries.xml", VALID.replace("</ClinicalDocument>", "<entry/>".repeat(1000) + "</ClinicalDocument>"));

		String report = run("Large", "Large_");

		assertTrue(report.contains("\n<Error : 1000>\nAn entry must have a typeCode.\n"), report);
	}

	@Test
	void aValidatorThatCannotStartMakesTheDocumentInvalid() throws Exception
	{
		setUp(true);
		write("valid.xml", VALID);
		path = "";

		String report = run("NoJava", "NoJava_");

		assertTrue(report.startsWith("Overall Test Result: Failed\n"), report);
		assertTrue(section(report, "valid.xml").contains("<Error : 1>\njava.io.IOException: Cannot run program \"java\""), report);
	}

	private void setUp(boolean withSchematron) throws Exception
	{
		Files.createDirectories(dir.resolve(SCHEMA).getParent());
		Files.copy(Path.of(SCHEMA), dir.resolve(SCHEMA));
		Files.copy(Path.of("probatron.jar"), dir.resolve("probatron.jar"));
		if (withSchematron)
			Files.copy(Path.of("hai.sch"), dir.resolve("hai.sch"));
		Files.createDirectory(dir.resolve("IN"));
		Files.createDirectory(dir.resolve("OUT"));
	}

	private void write(String name, String content) throws Exception
	{
		Files.writeString(dir.resolve("IN").resolve(name), content);
	}

	/** Runs the program in the working folder and returns the one report whose name starts with prefix. */
	private String run(String testName, String prefix) throws Exception
	{
		String classes = Path.of(ProbatronSkin.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
		ProcessBuilder builder = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
			"-cp", classes, "Skin.ProbatronSkin", testName)
			.directory(dir.toFile()).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD);
		builder.environment().put("PATH", path);
		Process process = builder.start();
		boolean ended = process.waitFor(60, TimeUnit.SECONDS);
		if (!ended)
			process.destroyForcibly();
		assertTrue(ended, "the run does not end");
		assertEquals(0, process.exitValue());
		File[] reports = dir.resolve("OUT").toFile().listFiles();
		assertEquals(1, reports.length, Arrays.toString(reports));
		assertTrue(reports[0].getName().startsWith(prefix), reports[0].getName());
		return Files.readString(reports[0].toPath());
	}

	/** The part of the report that follows the heading line of the named file. */
	private static String section(String report, String name)
	{
		for (String part : report.split("##############################################################\n"))
			if (part.startsWith(name + " "))
				return part;
		throw new AssertionError("no section for " + name + " in\n" + report);
	}
}
