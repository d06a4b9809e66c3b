/*
 * Runs QsysExeWrapper with System.out captured into a buffer and checks whether the redirected
 * tool runs, which command it builds and whether standard input reaches it. Running needs the Pro
 * flag of the QuartusPrime singleton, and the after-each reset clears that flag so later tests
 * start without it. Output arrives from another thread, so checks poll the buffer rather than
 * reading it once.
 */
package com.torrazo.infrastructure.common;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class QsysExeWrapperTest {

   private final PrintStream stdout = System.out;
   private final InputStream stdin = System.in;
   private final ByteArrayOutputStream captured = new ByteArrayOutputStream();

   @BeforeEach
   void captureOutput() {
      // Autoflush makes each println reach the buffer at once, which the polling in awaitOutput
      // relies on.
      System.setOut(new PrintStream(captured, true));
   }

   @AfterEach
   void restore() {
      System.setOut(stdout);
      System.setIn(stdin);
      // Clears the Pro flag set by some tests, so the outside-Pro case holds whatever order the
      // tests run in.
      QuartusPrime.instance().reset();
   }

   /** The output is forwarded on its own thread, so it may arrive after the tool ended. */
   private String awaitOutput(String expected) throws InterruptedException {
      // Polls every 50 ms for at most 100 rounds, about 5 seconds, and returns the buffer even
      // when the text never came, so the caller's assertion fails showing the output seen.
      for (int i = 0; i < 100 && !captured.toString().contains(expected); i++) {
         Thread.sleep(50);
      }
      return captured.toString();
   }

   @Test
   void runsTheToolUnderPro() throws InterruptedException {
      QuartusPrime.instance().setIsPro(true);
      QsysExeWrapper wrapper = new QsysExeWrapper(QsysExeWrapper.ExeRedirectNames.QSYS_GENERATE_REDIRECT,
              new String[] {"--family=Vireo", "pom.xml"});

      assertTrue(wrapper.redirectExe(true));
      // The captured output must show the tool name followed by the arguments in the order given.
      assertTrue(awaitOutput("_qsys-generate --family=Vireo pom.xml").contains("_qsys-generate --family=Vireo pom.xml"));
   }

   @Test
   void runsNothingOutsidePro() throws InterruptedException {
      QsysExeWrapper wrapper = new QsysExeWrapper(QsysExeWrapper.ExeRedirectNames.QSYS_EDIT_REDIRECT, new String[0]);

      assertFalse(wrapper.redirectExe(true));
      // Gives any forwarding thread time to print before checking that no tool output appeared.
      Thread.sleep(200);
      assertFalse(captured.toString().contains("_qsys-edit"));
   }

   @Test
   void commandIsTheNormalisedToolPathThenTheArguments() {
      // The tool folder is qsys/bin beside the QUARTUS_ROOTDIR folder, normalised: a root of
      // /opt/q/quartus gives /opt/q/qsys/bin/.
      String bin = new File(System.getenv("QUARTUS_ROOTDIR"), "../qsys/bin").toPath().normalize() + File.separator;
      QsysExeWrapper wrapper = new QsysExeWrapper(QsysExeWrapper.ExeRedirectNames.IP_CATALOG_REDIRECT,
              new String[] {"-a", "b"});

      assertArrayEquals(new String[] {bin + "_ip-catalog", "-a", "b"}, wrapper.constructCmd());
      assertFalse(wrapper.getHasHostControllerArgument());
   }

   @Test
   void forwardsStandardInputWithAHostController() throws InterruptedException {
      QuartusPrime.instance().setIsPro(true);
      // Standard input is replaced before redirectExe runs, so these two lines are what the
      // wrapper can pass on.
      System.setIn(new ByteArrayInputStream("first line\nexit\n".getBytes(StandardCharsets.UTF_8)));
      QsysExeWrapper wrapper = new QsysExeWrapper(QsysExeWrapper.ExeRedirectNames.QSYS_SCRIPT_REDIRECT,
              new String[] {"--host-controller"});

      assertTrue(wrapper.getHasHostControllerArgument());
      assertTrue(wrapper.redirectExe(true));
      assertTrue(awaitOutput("first line").contains("first line"));
   }
}
