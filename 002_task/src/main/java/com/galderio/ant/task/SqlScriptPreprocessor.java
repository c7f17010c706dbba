package com.galderio.ant.task;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

/**
 * Preprocesses an SQL script by including other scripts at the indicated
 * points.
 * 
 * Lines in the input script (other than those noted below) are passed 
 * unchanged to the output script, which is overwritten.
 * 
 * A line in the script containing "source <filepath>", for example
 * 
 *    source ../ddl/modules/README.sql
 *    source ../ddl/schema/README.sql
 * 
 * will cause 
 * 
 * (i) an open-bracket comment to be included in the output script like
 *         -- <<< Script content from ../ddl/modules/README.sql: >>>
 * (ii) the contents of the script ../ddl/modules/README.sql to be inserted into 
 *     the output script, whereupon
 * (iii) the referencing line is replaced by an empty line in the output script.
 * 
 * The file path is everything following "source " up to the end of the line.
 * 
 * Source files can reference source files which themselves source others.
 *
 * Task attributes:
 * quietmode, currentworkingdirectory, inputfilepath, outputfilepath
 * 
 * The individual file paths may be relative to the current working directory, 
 * or to folders above that. The property currentworkingdirectory
 * captures this.
 */
public class SqlScriptPreprocessor extends Task {

   
   private static final String version = "1.00.1 (28 October 2011)";
   private boolean quiet;
   private FileWriter out = null;
   private String currentWorkingDirectory;
   private String inputFilePath;
   private String outputFilePath;

   private static final String INCLUDE_MARKER = "source ";
   // An include end of '\0' means the file name runs to the end of the line.
   private static final char INCLUDE_END = '\0';

   private static final String BACKUP = "../";
   private static final String THISDIR = "./";


   public SqlScriptPreprocessor() {

      this.quiet = false;
      // The default base for relative paths is the JVM's working directory.
      this.currentWorkingDirectory = System.getProperty("user.dir");
      this.inputFilePath = "";
      this.outputFilePath = "";

   }
   
   public final void setQuietmode(boolean quietMode) {

      this.quiet = quietMode;

   }
   

   public final void setCurrentworkingdirectory(String cwd) {
      this.currentWorkingDirectory = cwd;
   }

   public final void setInputfilepath(String inputFilename) {
      this.inputFilePath = inputFilename;
   }

   public final void setOutputfilepath(String outputFilename) {
      this.outputFilePath = outputFilename;
   }
   

   public final void execute() throws BuildException {

      Project antProject;
      String projectName;

      antProject = getProject();
      // Run from main() there is no Ant project, so these log lines are skipped.
      if (antProject != null) {
         projectName = antProject.getProperty("ant.project.name");
         if (projectName != null && projectName.length() > 0) {
            log("Preprocessing " + projectName + " from " + this.getLocation());
            log("    " + outputFilePath + " <-- " + inputFilePath );
         }
      }

      // Both paths must be non-empty before renderFullPath reads their first character.
      if (inputFilePath == null || inputFilePath.length() < 1 ||  outputFilePath == null || outputFilePath.length() < 1) { 
         throw new BuildException("SQL script preprocessing indequately inititialized.");
      }

      String message = "";
      String fullOutputPath = renderFullPath(outputFilePath);
      try { 
         File fOut = new File(fullOutputPath);
         // Deleting the file first makes the append-mode writer below start from an empty file.
         if (fOut.exists()) fOut.delete();
         // The writer opens in append mode, but the file was just deleted, so output starts empty
         // and is overwritten on each run. This one writer is shared by every nested include.
         out = new FileWriter(fOut, true);
      } catch (IOException e) {
         message = "Error opening" + outputFilePath;
         System.out.println(message);
         throw new BuildException("SQL script preprocessing: " + message);
      }

      try {
         if (!processSqlScript(inputFilePath)) {
            throw new BuildException("SQL script preprocessing failed.");      
         }
      } catch (NullPointerException e) {
         System.out.println("Error  null pointer exception");
         throw new BuildException("SQL script preprocessing: .");
      } finally {
         try {
            if (out != null) out.close();
         } catch (IOException e) {
            message = "Error closing" + fullOutputPath;
            System.out.println(message);
            throw new BuildException("SQL script preprocessing: " + message);
         }
      }


   }  // end execute()




   /**
    * Copies the named script to the output, expanding its includes.
    * 
    * @param newFilename
    * @return false if the file does not exist or cannot be closed, else true
    */
   public boolean processSqlScript(String newFilename) {
      FileReader rIn = null;
      BufferedReader in = null;
      String error = "unknown";

      String fullInputPath = renderFullPath(newFilename);

      try {
         error = "opening input file" + fullInputPath;
         File fIn = new File(fullInputPath);
         if (!fIn.exists()) { 
            throw new FileNotFoundException();
         }
         rIn = new FileReader(fIn);
         in = new BufferedReader(rIn);

         if (!processScriptLines(in)) {
            // This RuntimeException is not caught here or in execute(), so a nested failure
            // reaches the caller rather than returning false.
            throw new RuntimeException("SQL preprocessing failed");
         }
      }
      catch (NullPointerException e) {
         System.out.println("Error " + error);
         return( false );
      }
      catch (FileNotFoundException e) {
         System.out.println("Error " + error + ": file does not exist");
         return( false );
      }
      finally {
         try {
            if (in != null)  in.close();
         } catch (IOException e ) {
            System.out.println("Error closing" + fullInputPath );
            // A return from finally discards any exception in flight, including the
            // RuntimeException thrown above.
            return( false );
         }
      }
      return( true );

   }  // end processSqlScript(String newFilename)



   
   
   /**
    * Copies the lines of a script to the output, replacing include lines
    * with the content of the included script.
    * 
    * @param in
    * @return false on a read or write error or a failed include, else true
    */
   public boolean processScriptLines(BufferedReader in) {

      String line;
      String error = "unknown";

      char includeEnd = INCLUDE_END;
      
      try {

         error = "reading file";
         while ( (line = in.readLine()) != null) {

            // Process lines
            int pos;
            // Any line containing "source " anywhere, even inside a comment or string, is treated
            // as an include. The path starts after its first occurrence.
            if ( (pos = line.indexOf(INCLUDE_MARKER)) != -1 ) {
               pos += INCLUDE_MARKER.length();
               String newFilename;
               // INCLUDE_END is '\0', so the check below always takes the else branch and the file
               // name is everything after "source " to the end of the line, trailing blanks
               // included.
               int end = line.indexOf(includeEnd, pos);
               if (includeEnd != INCLUDE_END) {
                  if (end != -1) {
                     newFilename = line.substring(pos, end);
                  } else {
                     throw new RuntimeException("Unterminated include marker");
                  }
               } else {
                  newFilename = line.substring(pos);
               }
               if (!quiet) System.out.println( "    Including "+newFilename+"..." );
               out.write("-- <<< Script content from "+newFilename+": >>>\n");
               // Nested includes recurse and write to the same shared writer. A failed include
               // returns false at once, so the rest of this file is not copied.
               if (!processSqlScript(newFilename)) return( false );
               // Discard the line
               line = "";
            }

            error = "writing to output";
            // readLine() strips line terminators, so every output line ends with "\n" whatever the
            // input used.
            out.write( line+"\n");
            error = "reading file";
         }

      } catch (IOException e) {
         System.out.println("Error " + error);
         return(false);
      }
      return( true );

   } // end processScriptLines(BufferedReader in)

  
   
   
   private static final int countDirectoryDepth(String path) {

      int depth = 0;
      int pos = 0;
      // Counts only consecutive leading "../". "../../a" gives 2, and "..a" gives 0.
      while (path.startsWith(BACKUP,pos)) {
         depth++;
         pos += BACKUP.length();
      }
      return (depth);

   }

   
   
   private static final String strrev(String string) {

      int length = string.length();
      StringBuffer target = new StringBuffer(length);
      for (int i = length - 1; i >= 0; i--) {
         target.append(string.charAt(i));
      }
      return (target.toString());

   }

   
   
   /**
    * Remove cutEnds directory specifications from the end of the cwd path. If 
    * the number of specifications is too big, all components of cwd are removed.
    * 
    * @param cwd
    * @param cutEnds
    * @return the truncated path
    */
   private static final String truncateCwd(String cwd, int cutEnds) {

      // Each level removes the text up to and including the last '/'. For example, "/home/a/b" cut
      // by 2 becomes "/home". A trailing '/' counts as one level. "/home" cut by 3 becomes "", so
      // the rendered path is rooted at "/".
      String reverse = strrev(cwd);
      while (cutEnds > 0) {
         int snipTo = reverse.indexOf('/');
         if (snipTo == -1) break;
         reverse = reverse.substring(snipTo + 1);
         cutEnds--;
      }
      return (strrev(reverse));

   }


   
   
   /**
    * Prefix a filename with './' => in working directory.
    * Prefix a filename with '../' => in working directory's parent.
    * Prefix a filename with '/' => absolute, unchanged.
    * Otherwise, relative to the working directory.
    * 
    * The only reference to a parent directory is currentworkingdirectory.
    * Beware of symbolic links - no guarantees (working with java.io.File
    * won't help).
    * 
    * @param path
    * @return fully specified path
    */
   private final String renderFullPath(String path) {

      String renderedPath;
      // The path must be non-empty, since charAt(0) throws on an empty string. An include line
      // ending right after "source " gives an empty path.
      char c = path.charAt(0);

      switch (c) {

         case '.': {
            String newCwd;
            String newPath;
            int depth = 0;

            // Example: with cwd "/home/a/b", "../../x.sql" gives depth 2, cwd "/home" and path
            // "x.sql", so the result is "/home/x.sql". "./x.sql" gives "/home/a/b/x.sql".
            if (path.startsWith(BACKUP)) {
               depth = countDirectoryDepth(path);
            }
            // Depth 0 assumes a leading "./" and drops two characters.
            if (depth == 0) {
               newCwd = currentWorkingDirectory;
               newPath = path.substring(THISDIR.length());
            } else {
               newCwd = truncateCwd(currentWorkingDirectory, depth);
               newPath = path.substring(BACKUP.length() * depth);
            }
            renderedPath = newCwd + '/' + newPath;
            break;
         }

         case '/':
            renderedPath = path;
            break;

         default:
            renderedPath = currentWorkingDirectory + '/' + path;
            break;
      }
      return (renderedPath);

   }   // end renderFullPath(String path)


   static private void doHelp() {
      System.out.println("SqlPreprocess - preprocesses an SQL script including another script.");
      System.out.println();
      System.out.println("Possible invocations:");
      System.out.println("    java SqlPreprocess --help");
      System.out.println("    java SqlPreprocess --version");
      System.out.println("    java SqlPreprocess [-quiet][-cwd=path] <input-scriptname> <output-script>");
      System.out.println();
      System.out.println("(Option -quiet optionally suppresses console output of the list of");
      System.out.println("    included filepaths during processing.)");
      return;
   }

   
   static private void doVersion() {
      System.out.println("SqlPreprocess, " + version);
      System.out.println();
      return;
   }
   
   
   public static void main(String[] args) {
      
      int argCount = args.length;
      String inputFilename = null;
      String outputFilename = null;

      SqlScriptPreprocessor task = new SqlScriptPreprocessor();
      int first = 0;
            
      // java SqlScriptPreprocessor --help
      // java SqlScriptPreprocessor --version
      // java SqlScriptPreprocessor [-quiet][-cwd=<path>] <input-scriptname> <output-scriptname>
      while (argCount > 0) {
         String argument = args[first++];
         argCount--;
         
         if (argument.equals("--help")) {
            doHelp();
            return;
         }
         if (argument.equals("--version")) {
            doVersion();
            return;
         }
         if (argument.equals("-quiet")) {
            task.setQuietmode(true);
            // Options may appear before or after the file names. Arguments after the second file
            // name are ignored.
            continue;
         } 
         if (argument.startsWith("-cwd=")) {
            String cwd = argument.substring("-cwd=".length());
            // An empty "-cwd=" keeps the current base directory.
            if (cwd.length() > 0) {
               task.setCurrentworkingdirectory(cwd);
            }
            continue;
         } 
         if (inputFilename == null) {
            inputFilename = argument;
            task.setInputfilepath(argument);
            continue;
         } 
         if (outputFilename == null) {
            outputFilename = argument;
            task.setOutputfilepath(argument);
            continue;
         } 
         
      }
      
      
      try {
         task.execute();
      } catch (RuntimeException e) {
         System.out.println("SQL preprocessing failed; " + e.getMessage() );
      } 
      
      
   }   // end main(String[] args)

}  // end class SqlScriptPreprocessor
