/*
 * Tests a SQL preprocessor that replaces each "source <path>" line with the named script's
 * content, including nested includes. It is run both as an Ant task, through the "run" target of
 * sqlpreprocess.xml fed by project properties, and through the static main entry. setUp builds a
 * tree of scripts in a temporary folder and the merged text expected from main.sql. Each test then
 * compares out.sql, the build log or captured standard output.
 */
package com.galderio.ant.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.BuildFileRule;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SqlScriptPreprocessorTest {

   @Rule
   public final BuildFileRule buildRule = new BuildFileRule();

   // Under target/, so that a path relative to the module folder reaches it.
   @Rule
   public final TemporaryFolder tmp = new TemporaryFolder(new File("target"));

   /**
    * Folder tmp/x/y that relative include paths resolve against; it reaches the tool as the "cwd"
    * property or the -cwd= option.
    */
   private File cwd;
   /**
    * Full output expected from main.sql. Each include is replaced by a "-- <<< Script content from
    * PATH: >>>" header, with PATH as written, then the file's text and one extra newline.
    */
   private String expected;

   /** cwd = tmp/x/y holds main.sql, a.sql, d.sql and bad.sql; b.sql and c.sql lie in tmp. */
   @Before
   public void setUp() throws IOException {
      cwd = tmp.newFolder("x", "y");
      String c = tmp.getRoot().getAbsolutePath() + "/c.sql";
      // main.sql uses three path forms: "./a.sql", an absolute path to c.sql preceded by leading
      // spaces, and a bare "d.sql".
      write(new File(cwd, "main.sql"), "head;\nsource ./a.sql\n  source " + c + "\nsource d.sql\ntail;\n");
      // "../../b.sql" climbs from tmp/x/y to tmp, so it checks a nested include with parent
      // references.
      write(new File(cwd, "a.sql"), "a1;\nsource ../../b.sql\na2;\n");
      write(tmp.newFile("b.sql"), "b1;\n");
      write(tmp.newFile("c.sql"), "c1;\n");
      write(new File(cwd, "d.sql"), "d1;\n");
      // bad.sql includes a file that does not exist, which drives the failure cases.
      write(new File(cwd, "bad.sql"), "source gone.sql\n");
      // Trace for a.sql: "a1;\n", then b's header, "b1;\n" and its extra "\n", then "a2;\n", then
      // a's own closing "\n".
      expected = "head;\n"
            + "-- <<< Script content from ./a.sql: >>>\na1;\n"
            + "-- <<< Script content from ../../b.sql: >>>\nb1;\n\na2;\n\n"
            + "-- <<< Script content from " + c + ": >>>\nc1;\n\n"
            + "-- <<< Script content from d.sql: >>>\nd1;\n\n"
            + "tail;\n";
      buildRule.configureProject("src/test/resources/sqlpreprocess.xml");
   }

   private static void write(File file, String text) throws IOException {
      Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
   }

   private static String read(File file) throws IOException {
      return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
   }

   private void runTask(String in, boolean quiet) {
      // Properties must be set before executeTarget so that the build file sees this test's
      // values.
      buildRule.getProject().setProperty("cwd", cwd.getAbsolutePath());
      buildRule.getProject().setProperty("in", in);
      buildRule.getProject().setProperty("quiet", String.valueOf(quiet));
      buildRule.executeTarget("run");
   }

   private static String runMain(String... args) {
      // System.out is restored in finally, so an exception from main cannot leave output
      // redirected for later tests.
      PrintStream saved = System.out;
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      System.setOut(new PrintStream(buffer, true));
      try {
         SqlScriptPreprocessor.main(args);
      } finally {
         System.setOut(saved);
      }
      return buffer.toString();
   }

   @Test
   public void antTaskExpandsEveryPathFormAndOverwritesOutput() throws IOException {
      runTask("main.sql", false);
      // Running twice shows the second run replaces out.sql; appended text would break the
      // equality check.
      runTask("main.sql", false);
      assertEquals(expected, read(new File(cwd, "out.sql")));
      assertTrue(buildRule.getLog().contains("    out.sql <-- main.sql"));
      assertTrue(buildRule.getLog().startsWith("Preprocessing sqldemo from "));
      // "Including" progress lines reach standard output, not the Ant log.
      assertTrue(buildRule.getOutput().contains("    Including ../../b.sql..."));
   }

   @Test
   public void antTaskQuietModeLeavesOutIncludingLines() throws IOException {
      runTask("main.sql", true);
      assertEquals(expected, read(new File(cwd, "out.sql")));
      assertFalse(buildRule.getOutput().contains("Including"));
   }

   @Test
   public void antTaskFailsWithoutPathsOrInputFile() {
      // A missing input or output setting fails with the initialization message, a missing input
      // file fails generically, and bad.sql's unresolved include surfaces as the wrapped
      // RuntimeException's text.
      assertEquals("SQL script preprocessing indequately inititialized.",
            assertThrows(BuildException.class, () -> buildRule.executeTarget("noinput")).getMessage());
      assertEquals("SQL script preprocessing indequately inititialized.",
            assertThrows(BuildException.class, () -> buildRule.executeTarget("nooutput")).getMessage());
      assertEquals("SQL script preprocessing failed.",
            assertThrows(BuildException.class, () -> runTask("missing.sql", false)).getMessage());
      assertEquals("java.lang.RuntimeException: SQL preprocessing failed",
            assertThrows(BuildException.class, () -> runTask("bad.sql", false)).getMessage());
   }

   @Test
   public void commandLineWritesSameOutput() throws IOException {
      String printed = runMain("-cwd=" + cwd.getAbsolutePath(), "main.sql", "out.sql");
      assertEquals(expected, read(new File(cwd, "out.sql")));
      assertTrue(printed.contains("    Including d.sql..."));
      // -quiet also suppresses "Including" lines on the command line.
      assertFalse(runMain("-quiet", "-cwd=" + cwd.getAbsolutePath(), "main.sql", "out.sql").contains("Including"));
   }

   @Test
   public void commandLineWithoutCwdResolvesAgainstWorkingDirectory() throws IOException {
      write(new File(tmp.getRoot(), "plain.sql"), "p1;\n");
      // Without -cwd, paths resolve against the process working directory, taken to be the module
      // folder, so the paths carry the target/ prefix of the temporary root.
      String dir = "target/" + tmp.getRoot().getName();
      runMain("-quiet", dir + "/plain.sql", dir + "/plain.out");
      assertEquals("p1;\n", read(new File(tmp.getRoot(), "plain.out")));
   }

   @Test
   public void commandLineReportsFailure() {
      // With no file names, main prints the failure message instead of throwing.
      assertTrue(runMain("-quiet").contains("SQL preprocessing failed; SQL script preprocessing indequately inititialized."));
      assertTrue(runMain("-cwd=" + cwd.getAbsolutePath(), "bad.sql", "out.sql").contains("SQL preprocessing failed; "));
   }

   @Test
   public void commandLineHelpAndVersion() {
      assertTrue(runMain("--help").contains("java SqlPreprocess [-quiet][-cwd=path] <input-scriptname> <output-script>"));
      // --version prints only the name and version line followed by a blank line.
      assertEquals("SqlPreprocess, 1.00.1 (28 October 2011)\n\n", runMain("--version"));
   }
}
