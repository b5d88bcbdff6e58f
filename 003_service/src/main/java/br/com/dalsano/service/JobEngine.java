/*
 * Runs one scheduled external program per firing: the job key's group holds a jar path plus
 * optional arguments, and the key's name is a description. LiveService builds each job from a line
 * of its services file. execute starts "java -jar <group>" as a child process and echoes its
 * merged output to standard output, which LiveService redirects to its log file. It then waits for
 * the exit code and logs success on 0 and failure on any other value. Any exception is caught and
 * logged, so Quartz never receives a JobExecutionException from this job.
 */
package br.com.dalsano.service;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class JobEngine implements Job {

    private static JobEngine.OS os = null;


    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {

        try {

            System.out.println("[Encontrei servi\u00c3\u00a7o a ser executado agora] - " + new Date());
            System.out.println("Descri\u00c3\u00a7\u00c3\u00a3o: " + context.getJobDetail().getKey().getName());
            System.out.println("App: " + context.getJobDetail().getKey().getGroup());


            // Trimming and then splitting on runs of whitespace lets the group carry arguments,
            // e.g. "app.jar -x 1" becomes ["java", "-jar", "app.jar", "-x", "1"]. Merging stderr
            // into stdout lets the single reader below drain both streams.
            Process p = new ProcessBuilder(("java -jar " + context.getJobDetail().getKey().getGroup()).trim().split("\\s+")).redirectErrorStream(true).start();

            StringBuilder h = new StringBuilder();
            String line;
            BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
            // The loop ends only when the child closes its output, so the output is fully read
            // before waitFor. println plus "\n" leaves a blank line after each echoed line.
            while ((line = in.readLine()) != null) {
                System.out.println(line + "\n");
            }


            int ret = p.waitFor();

            if(ret == 0) //se a execucao foi bem sucedida
            {
                System.out.println("Successo na execu\u00c3\u00a7\u00c3\u00a3o de " + context.getJobDetail().getKey().getGroup());
                System.out.println(h);
            }
            else
            {
                System.out.println("Falha na execu\u00c3\u00a7\u00c3\u00a3o de " + context.getJobDetail().getKey().getGroup());
                System.out.println(h);
            }
            in.close();

        }
        catch(Exception e)
        {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            System.out.println("Falha executando liveservice-[cmd: " + context.getJobDetail().getKey().getGroup() + sw.toString() + " " +  new Date());
        }

    }


    private enum OS
    {
        WINDOWS,
        LINUX,
        MAC,
        SOLARIS;
	}

}
