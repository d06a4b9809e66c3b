/*
 * Runs a tool from the qsys/bin directory next to the Quartus root in place of the current one,
 * but only when QuartusPrime reports Pro. The constructor fixes the executable directory and
 * records whether the host-controller switch is among the arguments. redirectExe then builds the
 * command from the chosen ExeRedirectNames value and the original arguments, starts it, and copies
 * the child's standard error and output to this process on StreamGobbler threads. With the
 * host-controller switch, a StdInStreamGobbler also copies this process's standard input to the
 * child. The child's own exit code is collected only when waitForExit is set.
 */
package com.torrazo.infrastructure.common;

import com.torrazo.utilities.AltArgs;
import com.torrazo.utilities.AltCmdLineToolBase;
import com.torrazo.utilities.AltSystem;
import com.torrazo.utilities.QuartusPlatform;

import java.awt.GraphicsEnvironment;
import java.awt.SplashScreen;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

public class QsysExeWrapper
{
   private ExeRedirectNames exeName;
   private String[] args;

   private String executablePath;

   private boolean hasHostControllerArgument = false;

   public enum ExeRedirectNames
   {
      /**
       * Each value is a file name appended to executablePath, so QSYS_EDIT_REDIRECT runs the file
       * _qsys-edit in that directory.
       */
      QSYS_EDIT_REDIRECT("_qsys-edit"), QSYS_SCRIPT_REDIRECT("_qsys-script"), QSYS_GENERATE_REDIRECT("_qsys-generate"), IP_GENERATE_REDIRECT("_ip-generate"), IP_CATALOG_REDIRECT("_ip-catalog");

      private String value;

      private ExeRedirectNames( String val )
      {
         value = val;
      }

      public String getValue()
      {
         return value;
      }

   }

   public QsysExeWrapper( ExeRedirectNames exeName, String[] args )
   {
      this.exeName = exeName;
      this.args = args;

      executablePath = QuartusPlatform.getQuartusRootDir() + "/../qsys/bin";
      // Normalizing removes the '..' step, so a root of /opt/q/quartus gives /opt/q/qsys/bin with
      // File.separator added; constructCmd relies on that trailing separator when it appends the
      // file name.
      executablePath = (new File(executablePath)).toPath().normalize().toString() + File.separator;

      // Read once here; runExec uses it to decide whether standard input is forwarded to the
      // child.
      hasHostControllerArgument = (new AltArgs(args)).getSwitchBoolean("host-controller", false);
   }

   /**
    * Redirect Quartus Pro exes to Qsys exes. Returns false if this is not Quartus Pro,
    * otherwise runs the executable, exits with its code if that is non-zero, and returns true.
    */
   public boolean redirectExe( boolean waitForExit )
   {
      boolean exeRun = false;

      QuartusPrime quartusPrime = QuartusPrime.instance();

      // QuartusPrime.isPro stays false unless something has called setIsPro(true), so by default
      // nothing runs and false is returned.
      if(quartusPrime.isPro())
      {
         String[] finalCmd = constructCmd();

         int exitCode = runExec(finalCmd, waitForExit);

         // A non-zero code goes to AltSystem.exit instead of back to the caller; with waitForExit
         // false, the child's own exit code never reaches this check.
         if(exitCode != 0)
         {
            AltSystem.exit(exitCode);
         }

         exeRun = true;
      }

      return exeRun;

   }

   /**
    * Starts the command, forwards its output streams (and std-in when a host controller
    * is used) and optionally waits for it to finish.
    */
   private int runExec(String[] finalCmd, boolean waitForExit)
   {
      // Stays INTERNAL_ERROR if exec or any step before the success assignment throws.
      int exitCode = AltCmdLineToolBase.EReturnCode.INTERNAL_ERROR.getValue();

      try
      {
         Process newQProcess = Runtime.getRuntime().exec(finalCmd);

         // Only with the host-controller switch does the child get this process's standard input.
         if(hasHostControllerArgument)
         {
            StdInStreamGobbler stdInGobbler = createStdInStreamGobbler(newQProcess.getOutputStream());
            stdInGobbler.start();
         }

         StreamGobbler stdErrGobbler = createStreamGobbler(newQProcess.getErrorStream(), true);
         StreamGobbler stdOutGobbler = createStreamGobbler(newQProcess.getInputStream(), false);

         // Both output streams are drained on their own threads before any wait, because a child
         // whose pipe buffer fills up blocks, and waitFor would then never return.
         stdErrGobbler.start();
         stdOutGobbler.start();

         if( !GraphicsEnvironment.isHeadless())
         {
            SplashScreen splash = SplashScreen.getSplashScreen();
            if( splash != null)
            {
               //sleep 150 ms to ensure that the splash was rendered.
               Thread.sleep(150);
               splash.close();
            }
         }

         // Without waitForExit this is the result: the child keeps running and its exit status is
         // never collected.
         exitCode = AltCmdLineToolBase.EReturnCode.SUCCESSFUL.getValue();

         if (waitForExit)
         {
            // waitFor blocks until the child ends and can throw InterruptedException, which the
            // catch below turns into INTERNAL_ERROR.
            exitCode = newQProcess.waitFor();
            // The child's last output is forwarded before a failing exit code ends this JVM.
            stdErrGobbler.join();
            stdOutGobbler.join();
         }

      }
      catch (Exception ex)
      {
         // Any exception, including an interrupted sleep or wait, is printed and reported as
         // INTERNAL_ERROR.
         ex.printStackTrace();
         exitCode = AltCmdLineToolBase.EReturnCode.INTERNAL_ERROR.getValue();
      }

      return exitCode;

   }

   /**
    * The first element is executablePath plus the redirect file name, followed by every original
    * argument unchanged and in order; args must not be null, because Arrays.asList would throw.
    */
   public String[] constructCmd()
   {
      List<String> finalCmd = new ArrayList<String>();

      // Path to executable
      finalCmd.add(executablePath + exeName.getValue());

      // Add all other arguments previously passed in:
      for( String arg : Arrays.asList(args) )
      {
         finalCmd.add(arg);
      }

      return finalCmd.toArray(new String[0]);
   }

   /*
    * The purpose of this class is to scan the output/error of a child
    * process (spawned with Java's runtime.exec() )
    */
   public class StreamGobbler extends Thread
   {
      private InputStream is;
      private boolean isErrorStream;
      /**
       * When false, lines are collected in outputText or errorText instead of printed; it must be
       * set before start for the whole stream to follow it.
       */
      private boolean echoOutputToConsole = true;
      private String outputText;
      private String errorText;

      StreamGobbler( InputStream is, boolean isErrorStream )
      {
         this.is = is;
         this.isErrorStream = isErrorStream;

         outputText = "";
         errorText = "";
      }

      /**
       * Reads line by line until the child closes the stream; collected lines are joined with no
       * separator, so 'a' then 'b' gives 'ab'.
       */
      public void run()
      {
         try
         {
            InputStreamReader reader = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(reader);
            String line = null;
            while ((line = br.readLine()) != null)
            {
               if(echoOutputToConsole)
               {
                  if (isErrorStream)
                  {
                     System.err.println(line);
                  }
                  else
                  {
                     System.out.println(line);
                  }
               }
               else
               {
                  if (isErrorStream)
                  {
                     errorText += line;
                  }
                  else
                  {
                     outputText += line;
                  }
               }
            }
         }
         catch (IOException e)
         {
            e.printStackTrace();
         }
      }

      public void setEchoOutputToConsole( boolean echoOutputToConsole )
      {
         this.echoOutputToConsole = echoOutputToConsole;
      }

      /**
       * The collected texts are complete only once the thread has ended, for example after join.
       */
      public String getOutputText()
      {
         return outputText;
      }

      public String getErrorText()
      {
         return errorText;
      }

   }

   /**
    * This is slightly different from the StreamGobbler - its sole purpose is to
    * pass on I/O that is being passed through std-in to a subprocess.
    */
   public class StdInStreamGobbler extends Thread
   {
      private final String NEW_LINE_STRING = "\n";
      private OutputStream os;
      private boolean echoStdInToSubProcess = true;
      private String stdInText;
      private Scanner scan;

      StdInStreamGobbler( OutputStream os )
      {
         this.os = os;
         this.stdInText = "";
         // The Scanner wraps System.in when the object is built, before the thread starts.
         scan = new Scanner(System.in);

         // As a daemon, this thread never keeps the JVM alive while it waits on console input.
         this.setDaemon(true);
      }

      public void run()
      {
         try
         {
            OutputStreamWriter writer = new OutputStreamWriter(os);
            BufferedWriter bw = new BufferedWriter(writer);

            // Each line is framed with a newline before and after and flushed at once, so the
            // child sees input as soon as it is read; a line 'run' reaches the child as newline,
            // 'run', newline.
            while (scan.hasNext())
            {
               String line = scan.nextLine();

               line = ensureNewLinesAtBeginAndEnd(line);

               if(echoStdInToSubProcess)
               {
                  bw.write(line);
                  bw.flush();
               }
               else
               {
                  // With echo off, only the most recent line is kept; each new line overwrites the
                  // one before.
                  stdInText = line;
               }
            }
            // The end of std-in is passed on, so a child reading to its end can finish.
            bw.close();
         }
         catch (IOException e)
         {
            e.printStackTrace();
         }
         catch (IllegalStateException e)
         {
            // Scanner throws IllegalStateException once it has been closed; the thread then ends
            // after printing it.
            e.printStackTrace();
         }
      }

      private String ensureNewLinesAtBeginAndEnd( String line )
      {
         return NEW_LINE_STRING + line + NEW_LINE_STRING;
      }

      public String getStdInText()
      {
         return stdInText;
      }

      public void setEchoStdInToSubProcess( boolean echoStdInToSubProcess )
      {
         this.echoStdInToSubProcess = echoStdInToSubProcess;
      }

      public Scanner getStdInScanner()
      {
         return scan;
      }
   }

   /**
    * runExec gets its threads through these two public methods, so a subclass can return different
    * gobblers.
    */
   public StreamGobbler createStreamGobbler( InputStream is, boolean isErrorStream )
   {
      return new StreamGobbler(is, isErrorStream);
   }

   public StdInStreamGobbler createStdInStreamGobbler( OutputStream os )
   {
      return new StdInStreamGobbler(os);
   }

   protected boolean getHasHostControllerArgument()
   {
      return hasHostControllerArgument;
   }

}
