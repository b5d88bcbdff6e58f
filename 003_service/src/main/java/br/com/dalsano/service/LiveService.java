/*
 * Runs as a long-lived scheduler process. main sets up a size-capped log file and sends all
 * System.out output to it. It then checks the services file and loads the fixed app config into
 * the shared config_file. Next it takes an OS file lock so that only one instance runs, reads the
 * company JSON and starts an H2 TCP server with one held connection. It may rebuild the database,
 * schedules a Quartz cron job per services-file line, and registers a shutdown hook that releases
 * the lock and stops H2. Finally doWork sleeps in an endless loop while the scheduler threads run
 * the jobs. config_file, server and connectionWarrantyData are static state shared by these steps,
 * so the order in main matters.
 */
package br.com.dalsano.service;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.Properties;

import javax.json.Json;
import javax.json.JsonObject;

import org.h2.tools.Server;
import org.quartz.CronScheduleBuilder;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;

public class LiveService {

    /**
     * Relative to the working directory; main creates it before opening the log file inside it.
     */
    private static final File         TEMP_DIRECTORY = new File("./log/");
    /**
     * closeLockFile releases and closes these only when they are non-null.
     */
    private static RandomAccessFile file = null;
    private static FileLock lock = null;
    //default 1 hora
    private static int minutesInterval = 60;
    /**
     * loadConfigurationFile loads into this same instance and returns it, so root_path and the
     * other keys read later all come from here.
     */
    private static Properties config_file =  new Properties();
    /**
     * Set by startH2Server. stopH2Server shuts it down from the shutdown hook.
     */
    private static Server server = null;
    /**
     * Opened by startH2Server. tryDropH2DataBase and stopH2Server close it and set it to null.
     */
    private static Connection connectionWarrantyData = null;
    private static String C_Versao_LiveService = "1.0.9";



    /**
     * Each startup check that fails calls System.exit(0) before the shutdown hook is registered,
     * so those exits skip the hook's cleanup. Any exception thrown anywhere in the sequence is
     * logged, and main returns without entering doWork.
     */
    public static void main(String[] args)  {

        try {

            if (!TEMP_DIRECTORY.exists()) {
                TEMP_DIRECTORY.mkdir();//cria um novo diretório.
            }

            String filename = "";

            // The first argument replaces the default services path. The default is built with the
            // platform separator, so on Unix it resolves from the filesystem root.
            if (args.length > 0) {
                filename = args[0];
            } else {

                filename = System.getProperty("file.separator") + "quabeto" + System.getProperty("file.separator") + "app" + System.getProperty("file.separator") + "services_configs.cfg";
            }

            String logfile = "./log/" + "logLiveService." + "log";

            File arquivo = new File(logfile);

            if(arquivo.exists())
            {
                // Integer division floors the size in MiB. A 5.9 MiB file gives 5 and is kept,
                // while 6,291,456 bytes gives 6 > 5 and is deleted, so rotation starts at 6 MiB.
                if(arquivo.length()/(1024*1024) > 5) //se for maior que 5mb remove
                {
                    try
                    {
                        arquivo.delete();
                    }
                    catch (Exception e)
                    {
                        System.out.println("Impossivel remover arquivo " + arquivo.getAbsolutePath() + ". Continuarei normalmente" );
                    }
                }
            }


            // Opened in append mode. Every later System.out line goes to this file, including
            // JobEngine output and the echoed child-process output.
            FileOutputStream f = new FileOutputStream(new File(logfile), true);
            System.setOut(new PrintStream(f));

            System.out.println("LiveService - Vers\u00c3\u00a3o: " + C_Versao_LiveService);
            System.out.println("--Par\u00c3\u00a2metro externo recebido: " + filename);

            //carrega os serviços que serão executados
            File sevicesConfigFile = new File(filename);
            // Exits with status 0 even though no services can be loaded.
            if(!sevicesConfigFile.exists())
            {
                System.out.println("O arquivo " + filename + " constou como INEXISTENTE");
                System.exit(0);
                return;
            }

            // This path is fixed and does not depend on the argument. A null result means the
            // properties file could not be read.
            config_file = loadConfigurationFile(System.getProperty("file.separator") + "quabeto" + System.getProperty("file.separator") + "app" + System.getProperty("file.separator") + "app_configs.cfg");  // Load properties file

            if(config_file == null)
            {
                System.exit(0);
                return;
            }

            //verificação de controle
            if(!createLockFile())
            {
                // createLockFile returns false when another process already holds the OS lock on
                // the lock file.
                System.out.println("[ J\u00c3\u00a1 existe uma inst\u00c3\u00a2ncia sendo executada do LIVE SERVICE ] " + new Date());
                System.exit(0);
                return;
            }

            JsonObject info = readCompanyInfos();
            if(info == null)
            {
                System.out.println("Falha ao ler as informacoes da empresa");
                System.exit(0);
                return;
            }


            // Must run before tryDropH2DataBase, which uses the connection opened here. If startup
            // fails, the connection stays null, and tryDropH2DataBase reports a failure through
            // its generic catch.
            String resultStartH2 = startH2Server(9095);
            System.out.println("Resultado ao iniciar H2 Server: " + resultStartH2);
            String resultRecreateH2 = tryDropH2DataBase(info);
            System.out.println("Resultado ao avaliar recria\u00c3\u00a7\u00c3\u00a3o do H2 warrantyDb: " + resultRecreateH2);


            // Scheduling happens only after the database rebuild attempt, so no job runs while the
            // database file is being renamed.
            createJobsViaConfigFile(sevicesConfigFile);

            //aciona o gancho de fechamento do app
            Runtime.getRuntime().addShutdownHook(new Thread(new ShutdownHook()));

            onStart();

            // Never returns; the process then lives until it is killed or shut down.
            doWork(filename);

        } catch (Exception e){
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            System.out.println("[ Falha em executar LiveService. " + sw.toString() + "] " + new Date());
        }

    }


    /**
     * Reads <root_path>/live_configs/company.json. It returns null when the file is missing or the
     * content does not parse as a JSON object.
     */
    private static JsonObject readCompanyInfos()
    {
        try {
            File file = new File(config_file.getProperty("root_path") + System.getProperty("file.separator") + "live_configs" + System.getProperty("file.separator") + "company.json" );
            if (!file.exists()) {
                System.out.println("readCompanyInfos - Arquivo " + file.getAbsolutePath() + " inexistente");
                return null;
            }

            // If reading fails with an IOException, the builder holds the text "null", which the
            // JSON reader rejects. The catch below then makes the method return null.
            StringBuilder sb = readContentFileGenerical(file.getAbsolutePath());

            StringReader stringReader = new StringReader(sb.toString());
            JsonObject jsonObject = Json.createReader(stringReader).readObject();
            return jsonObject;


        }
        catch (Exception e)
        {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));

            System.out.println("[ Falha em executar readCompanyInfos. " + sw.toString() + "] " + new Date());
        }

        return null;
    }

    /**
     * Decodes the whole file as UTF-8 in one read. An IOException is printed and not rethrown.
     */
    private static StringBuilder readContentFileGenerical(String pathFile) throws Exception {

        StringBuilder stringBuffer = new StringBuilder();
        String result = null;
        try (InputStream is = Files.newInputStream(Paths.get(pathFile))) {
            result = new String(is.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {

            e.printStackTrace();
        }

        stringBuffer.append(result);
        return stringBuffer;
    }


    /**
     * With minutesInterval = 60, each cycle sleeps 60 * 60000 = 3,600,000 ms. An interrupt is
     * logged but does not end the loop. Every cycle ends by calling closeLockFile.
     */
    private static void doWork(String param)
    {

        while (true) {

            try {
                System.out.println("Servi\u00c3\u00a7o Live Service ativo - " + new Date());
                int minutesTime = minutesInterval*60000;

                //libera processador por uma hora para nova execução
                Thread.sleep(minutesTime);
            }
            catch (InterruptedException ex)
            {
                System.out.println("Live Service parou as " + new Date());
            }

            System.out.println("Live Service ficou ATIVO at\u00c3\u00a9 " + new Date() + " " + param);
            closeLockFile();
        }

    }

    /**
     * An IOException returns null, which main treats as fatal. On success the returned object is
     * the shared config_file itself.
     */
    public static Properties loadConfigurationFile(String path) {
        try {

            config_file.load(new FileInputStream(path));
            return config_file;

        } catch (IOException e) {

            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));

            return null;
        }

    }

    private static void onStart()
    {
        System.out.println("--Live Service iniciou em: " + new Date());
    }

    /**
     * The lock directory sits under user.dir and is created if absent. tryLock returns null when
     * another process holds the lock, and the method then returns false. On success the file is
     * marked for deletion at JVM exit and an 8-byte stamp is written into it.
     */
    private static boolean createLockFile() throws Exception
    {
        RandomAccessFile raf = null;
        File lock = null;
        FileChannel channel = null;

        System.out.println("Diret\u00c3\u00b3rio do App: " + System.getProperty("user.dir"));
        String pasta = System.getProperty("user.dir") + System.getProperty("file.separator") + "lock" + System.getProperty("file.separator");
        File f = new File(pasta);
        if(!f.exists())
        {
            f.mkdir();
        }

        String nomeArquivoLock = "lockLiveService.lock";
        lock = new File(pasta, nomeArquivoLock);// cria um arquivo
        raf = new RandomAccessFile(lock, "rw");
        System.out.println("Arquivo de lock - " + pasta + " >> " + nomeArquivoLock);
        channel = raf.getChannel();
        if (channel.tryLock() != null) {

            lock.deleteOnExit();
            ByteBuffer bb = ByteBuffer.allocate(8);
            // Writes the current time plus 10,000 ms as a big-endian long. flip sets the limit to
            // 8 so that write sends exactly those bytes.
            bb.putLong(System.currentTimeMillis() + 10000).flip();
            channel.write(bb);
            // Forces the content to disk without also forcing metadata.
            channel.force(false);//don't update meta-data

            return true;
        }

        return false;
    }

    private static void closeLockFile()
    {
        try
        {
            // isValid is checked first so that an already released lock is not released again. Any
            // failure is only logged.
            if(lock!= null && lock.isValid()) {
                lock.release();
            }

            if(file != null)
            {
                file.close();
            }
        }
        catch (Exception e)
        {
            System.out.println("Falha em closeLockFile - " + e.getMessage());
        }
    }


    /**
     * Each non-comment, non-blank line "cron#description#jar" becomes a JobEngine job keyed
     * (description, jar) with a cron trigger keyed (description, "padrao"). A second line with the
     * same description makes Quartz reject the duplicate key. The exception then leaves this
     * method and ends main before the shutdown hook and doWork.
     */
    private static void createJobsViaConfigFile(File file) throws Exception
    {

        String[] aux = null;

        BufferedReader reader = new BufferedReader(new FileReader(file));
        try {
            String line = "";

            int count = 0;
            while (line != null) {

                line = reader.readLine();
                if (line == null)
                    break;
                // Only a "#" in the first column marks a comment; an indented "#" line is parsed
                // as data.
                if (line.startsWith("#"))
                    continue;
                if (line.trim().length() <= 0)
                    continue;

                // The count is taken before parsing, so malformed lines also count and suppress
                // the "no service" message.
                count++;
                aux = parserLine(line);

                if(aux == null)
                    continue;

                System.out.println("Encontrei servi\u00c3\u00a7o: " + aux[1] + " JAR: " + aux[2]);
                JobDetail job = null;
                // The instance only supplies the class. Quartz creates its own JobEngine for each
                // firing.
                Job job2 = (Job) Class.forName("br.com.dalsano.service.JobEngine").newInstance();
                job = JobBuilder.newJob(job2.getClass()).withIdentity(aux[1], aux[2]).build();

                Trigger trigger = TriggerBuilder.newTrigger()
                        .withIdentity(aux[1], "padrao")
                        .withSchedule(CronScheduleBuilder.cronSchedule(aux[0]))
                        .build();

                // Obtained and started once per valid line. CronScheduleBuilder throws on an
                // invalid cron text, which aborts the remaining lines.
                Scheduler scheduler = new StdSchedulerFactory().getScheduler();
                scheduler.start();
                scheduler.scheduleJob(job, trigger);
            }

            //se não encontrou nenhum serviço válido
            if(count <= 0)
            {
                System.out.println("--NENHUM SERVI\u00c3\u2021O ENCONTRADO no arquivo de configura\u00c3\u00a7\u00c3\u00a3o - Objetivo/fun\u00c3\u00a7\u00c3\u00a3o do service nula");
            }


        } finally {
            reader.close();
            aux = null;
        }
    }


    /**
     * String.split drops trailing empty fields, so "c#d#j.jar#" still yields 3 fields. "c##j.jar"
     * yields 3 fields with an empty description, and "c#d" yields 2 and is rejected with null.
     */
    private static String [] parserLine(String line)
    {
        //exatamente 3 campos: cron#descricao#jar
        String[] aux = line.split("#");

        if(aux.length != 3)
        {
            System.out.println("O arquivo de configura\u00c3\u00a7\u00c3\u00a3o do servi\u00c3\u00a7o contem a linha " + line + " fora de configura\u00c3\u00a7\u00c3\u00a3o. A separa\u00c3\u00a7\u00c3\u00a3o deve ser por #. Exemplo: 0 38 9 ? * *#DESCRICAO#teste.jar");
            return null;
        }

        return aux;

    }

    private static String startH2Server(int port)
    {
        try {
            System.out.println("Iniciando H2 Database...");
            // -ifNotExists lets clients create a database that does not yet exist. -tcpDaemon runs
            // the server threads as daemons, so they do not keep the JVM alive.
            server = Server.createTcpServer(new String[]{"-tcpPort", Integer.toString(port), "-ifNotExists", "-tcpDaemon"});
            server.start();
            System.out.println("Server H2: Iniciado...");
            System.out.println("Status H2: " + server.getStatus());

            connectionWarrantyData = DriverManager.getConnection("jdbc:h2:tcp://127.0.0.1:" + Integer.toString(port) + "/" + config_file.getProperty("root_path") + "/local_db/database_safe_box", "sa", "");
            System.out.println("Efetuei lock no banco de dados SAFE BOX...");

            return "OK - Banco de dados H2 iniciado";

        } catch (SQLException e) {

            System.out.println("Falha executando startH2Server");
            e.printStackTrace();
            return "-Falha iniciando H2";
        } catch (Exception e) {
            System.out.println("Falha executando startH2Server");
            e.printStackTrace();
            return "-Falha iniciando H2";
        }
    }

    /**
     * Returns true only when INFORMATION_SCHEMA.TABLES has a row whose TABLE_NAME equals the given
     * text exactly, so case must match. Both JDBC objects are closed before the method returns.
     */
    private static boolean isTableExist(String table)throws SQLException
    {
        PreparedStatement stmt = null;
        ResultSet rs = null;

        //se a tabela não existe, retorna falso
        try
        {
            stmt = connectionWarrantyData.prepareStatement("SELECT id FROM INFORMATION_SCHEMA.TABLES where TABLE_NAME = ?");
            stmt.setString(1, table);
            rs = stmt.executeQuery();
            if (rs.next()) {

            }else
            {
                return false;
            }
        }
        finally
        {
            if(stmt != null) {
                stmt.close();
                stmt = null;
            }

            if(rs != null)
            {
                rs.close();
                rs = null;
            }
        }

        return true;
    }


    /**
     * Closes the statement and then the result set, skipping either when it is null.
     */
    private static void closePS_RS(PreparedStatement stm, ResultSet rs) throws SQLException
    {
        if(stm != null) {
            stm.close();
            stm = null;
        }

        if(rs != null)
        {
            rs.close();
            rs = null;
        }
    }


    /**
     * Rebuilds the database only when both submit tables exist and neither has rows with
     * "enviado"=0. Otherwise it returns a message and keeps the connection open. The rebuild
     * closes the connection, renames the .mv.db file to a backup and runs an external script that
     * recreates it. The backup is deleted if the script exits with 0 and renamed back on any other
     * exit code.
     */
    private static String tryDropH2DataBase(JsonObject info)
    {
        try {

            PreparedStatement stmt = null;
            ResultSet rs = null;

            connectionWarrantyData.setAutoCommit(false);

            try {

                //verifica se a tabela existe
                if(!isTableExist("quabeto_json_submit"))//não existe?
                {
                    return "-Tabela quabeto_json_submit ainda n\u00c3\u00a3o inicializada. Somente ap\u00c3\u00b3s a execu\u00c3\u00a7\u00c3\u00a3o de LiveDownloadDbPDV ser\u00c3\u00a1 criada";
                }

                //JSON
                stmt = connectionWarrantyData.prepareStatement("SELECT count(*) as c from \"quabeto_json_submit\" where \"enviado\"=0");
                rs = stmt.executeQuery();
                if (rs.next()) {
                    int nxml = rs.getInt("c");
                    if (nxml > 0) {
                        return "--Tentei reiniciar database_safe_box, mas existem pend\u00c3\u00aancias para envio - quabeto_json_submit";
                    }
                }
                // Closed here before the variables are reused. The finally block may close these
                // objects again, which JDBC treats as a no-op.
                closePS_RS(stmt, rs);

                //verifica se a tabela existe
                if(!isTableExist("quabeto_xml_submit"))//não existe?
                {
                    return "-Tabela quabeto_xml_submit ainda n\u00c3\u00a3o inicializada. Somente ap\u00c3\u00b3s a execu\u00c3\u00a7\u00c3\u00a3o de LiveDownloadDbPDV ser\u00c3\u00a1 criada";
                }

                //XML
                stmt = connectionWarrantyData.prepareStatement("SELECT count(*) as c from \"quabeto_xml_submit\" where \"enviado\"=0");
                rs = stmt.executeQuery();
                if (rs.next()) {
                    int nxml = rs.getInt("c");
                    if (nxml > 0) {
                        return "--Tentei reiniciar database_safe_box, mas existem pend\u00c3\u00aancias para envio - quabeto_xml_submit";
                    }
                }


            } finally {
                closePS_RS(stmt, rs);
            }


            // Closing the only connection lets H2 close the database, so its file can be renamed
            // below. Setting the field to null also makes stopH2Server skip it later.
            connectionWarrantyData.close();

            connectionWarrantyData = null;

            //recria
            File f = new File(config_file.getProperty("root_path") + "/local_db/database_safe_box.mv.db");
            File f2 = new File(config_file.getProperty("root_path") + "/local_db/database_safe_box.mv.db.pre_recreate");

            f.renameTo(f2);

            // A single command string is split on whitespace by exec. getString throws if the
            // company JSON has no "cnpj" string, and the generic catch below reports that.
            Process p = Runtime.getRuntime().exec(config_file.getProperty("root_path") + "/execute_jar.bat LiveDownloadDbPDV.jar -create_safe_box_db " + info.getString("cnpj"));

            StringBuilder h = new StringBuilder();
            String line;
            BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
            // The output is drained before waitFor, as in JobEngine.
            while ((line = in.readLine()) != null) {
                System.out.println(line + "\n");
            }


            int ret = p.waitFor();

            System.out.println(h);

            // Exit code 0 keeps the new file and drops the backup; any other code puts the old
            // file back.
            if(ret == 0) {
                f2.delete();
                return "Successo na execu\u00c3\u00a7\u00c3\u00a3o de create_safe_box_db";
            }else
            {
                f2.renameTo(f);//restaura o backup do original
                return "Falha na execu\u00c3\u00a7\u00c3\u00a3o de create_safe_box_db";
            }

        } catch (SQLException e) {

            System.out.println("Falha executando tryDropH2DataBase");
            e.printStackTrace();
            return "-Falha tentando reset warranty db";
        } catch (Exception e) {
            System.out.println("Falha executando tryDropH2DataBase");
            e.printStackTrace();
            return "-Falha tentando reset warranty db";
        }
    }


    /**
     * Closes the held connection before shutting down the server. Each step is skipped when its
     * field is null.
     */
    private static void stopH2Server()
    {
        System.out.println("stopH2Server");
        try {

            if(connectionWarrantyData != null)
            {
                System.out.println("Vou finalizar o banco de dados SAFE BOX");
                connectionWarrantyData.close();
                connectionWarrantyData = null;
            }

        } catch (SQLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if(server != null) {
            System.out.println("Vou finalizar o H2 Server");
            server.shutdown();
        }

    }


    /**
     * The JVM runs this on normal exit, on System.exit, or on a termination signal after main
     * registers it.
     */
    private static class ShutdownHook implements Runnable
    {
        @Override
        public void run() {
            onStop();
        }

        /**
         * The order matters: the lock is released and H2 stopped first, and System.out is closed
         * last so the earlier messages reach the log file.
         */
        private void onStop()
        {
            System.out.println("Live Service recebeu sinal para parar em: " + new Date());
            closeLockFile();
            stopH2Server();
            System.out.flush();
            System.out.close();
        }
    }

}
