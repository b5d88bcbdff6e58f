/*
 * Runs once on a client machine to bring local program files up to the versions a server reports.
 * main sends standard output to an append-only log file and loads a properties file whose
 * root_path anchors the data paths. It then takes an exclusive file lock so only one process goes
 * on, reads company.json and the optional versioning.json, and asks the server for a list of zip
 * URLs. apply_Updates checks a count-based MD5 handshake, downloads each zip into a folder chosen
 * by its numeric dest index, unzips each one in place and rewrites versioning.json. Steps pass
 * JSON objects whose result is "+" on success or "-" with a msg, and main stops at the first one
 * that is not "+".
 */
package br.com.dalsano.update.main;

import br.com.dalsano.update.utils.BeanCripto;
import br.com.dalsano.update.utils.CompressorZlib;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonWriter;

/**
 * App rodando na máquina cliente, que vai verificar suas versões dos
 * executáveis com a versão do servidor
 */
public class MainUpdate
{

    /**
     * Relative to the working directory; main creates it with a single mkdir before opening the
     * log file inside it.
     */
    private final static File TEMP_DIRECTORY = new File( "./log/" );

    /**
     * Shared by every path helper; loadConfigurationFile fills this same instance, and main
     * reassigns it, so it becomes null if loading fails.
     */
    private static Properties config_file = new Properties();
    /**
     * Written to the log at each start so entries can be matched to a build.
     */
    private final static String C_VERSAO = "1.0.4";

    public static void main( String[] args )
    {
        try
        {

            // verifica se o diretorio de log existe
            if( !TEMP_DIRECTORY.exists() )
            {
                TEMP_DIRECTORY.mkdir();
            }

            // verifica o tamanho do arquivo log, e remove caso seja maior que 5MB
            String path_log = "./log/logLiveUpdate.log";
            File ff = new File( path_log );
            if( ff.exists() )
            {
                // The division is done in long before the conversion, so dMG holds whole
                // megabytes: a 5.9 MB file yields 5 and is kept, and removal starts once the file
                // reaches 6 MB.
                double dMG = ff.length() / ( 1024L * 1024L );
                if( dMG > 5 )
                {
                    try
                    {
                        ff.delete();
                    }
                    catch( Exception e )
                    {
                        System.out.println( "Impossivel remover arquivo " + ff.getAbsolutePath() + ". Continuarei normalmente" );
                    }

                }
            }

            // Opened in append mode so entries from earlier runs stay; after the redirect below,
            // every System.out call, addMsgToLog included, writes to this file instead of the
            // console.
            FileOutputStream fo_dbg = new FileOutputStream( new File( path_log ), true );

            PrintStream ps = new PrintStream( fo_dbg );
            System.setOut( ps );//set the new out to the console

            // Built from the filesystem root with the platform separator, e.g.
            // /quabeto/app/app_configs.cfg on Unix-like systems; a null result means the file
            // could not be read.
            config_file = loadConfigurationFile( System.getProperty( "file.separator" ) + "quabeto" + System.getProperty( "file.separator" ) + "app" + System.getProperty( "file.separator" ) + "app_configs.cfg" );

            if( config_file == null )
            {
                addMsgToLog( "main", "O arquivo /quabeto/app/app_configs.cfg nao foi localizado" );
                // Only this stop uses exit code 1; the other early stops exit with 0.
                System.exit( 1 );
                return;
            }

            System.out.println( "[ Diretorio raiz dos arquivos e demais configuracoes -> " + config_file.getProperty( "root_path" ) + " ]" );

            System.out.println( "Versão: " + MainUpdate.C_VERSAO );

            // so pode ter 1 processo de live_update rodando
            if( !createLockFile() )
            {
                // Reached when tryLock returns null because another process already holds the lock
                // file.
                System.out.println( "[ já existe uma instancia sendo executada do LIVE UPDATE ] " + new Date() );
                System.exit( 0 );
                return;
            }

            // A null result covers both a missing company.json and one that cannot be parsed.
            JsonObject obj_info_cliente = readCompanyInfos();

            if( obj_info_cliente == null )
            {
                System.out.println( "Falha ao ler as informacoes da empresa" );
                System.exit( 0 );
                return;
            }

            JsonObject object_json_clie = null;
            // Local version index that apply_Updates writes after a successful run; if it is
            // absent or fails to parse, the server simply receives no versioning key.
            File filePDV = new File( config_file.getProperty( "root_path" ) + System.getProperty( "file.separator" ) + "versioning.json" );

            if( filePDV.exists() )
            {
                StringBuilder sbContentFile = readContentFileGenerical( filePDV.getAbsolutePath() );
                try
                {
                    object_json_clie = Json.createReader( new StringReader( sbContentFile.toString() ) ).readObject();
                }
                catch( Exception ex )
                {
                    System.out.println( "Falha lendo arquivo json " + filePDV.getAbsolutePath() );
                    System.out.println( "Falha convertendo string json - " + sbContentFile.toString() );
                    object_json_clie = null;
                }
            }

            // Every return path of obterLinksToUpdates carries a result key, either the server's
            // own or one built locally on failure.
            JsonObject obj_resultado = obterLinksToUpdates( obj_info_cliente, object_json_clie );

            if( !obj_resultado.getString( "result" ).equalsIgnoreCase( "+" ) )
            {
                System.out.println( obj_resultado.getString( "msg" ) );
                System.exit( 0 );
                return;
            }

            // Ok, tem atualização
            JsonObject obj_resultadoApply = apply_Updates( obj_resultado, obj_info_cliente.getString( "cnpj" ) );

            // cnpj from company.json is needed here because the handshake hash includes it.
            if( !obj_resultadoApply.getString( "result" ).equalsIgnoreCase( "+" ) )
            {
                System.out.println( obj_resultadoApply.getString( "msg" ) );
                System.exit( 0 );
                return;
            }
            System.out.println( "FIM - Processo de atualização executado com sucesso" );
        }
        catch( Exception e )
        {
            StringWriter sw = new StringWriter();
            e.printStackTrace( new PrintWriter( sw ) );
            // Exceptions that escape the steps above, such as a lock file that cannot be created,
            // end here; they are only logged and the process ends normally.
            MainUpdate.addMsgToLog( "[MAIN]", sw.toString() );
        }
    }

    /**
     * Posts the company identity and the optional local version index to the server and returns
     * its parsed reply. csc goes through BeanCripto.decrypt with a fixed key before sending, cnpj
     * is sent both in the body and as a query parameter, and versioning travels as a JSON string,
     * not a nested object.
     */
    private static JsonObject obterLinksToUpdates( JsonObject obj_InfoClie, JsonObject object_json_clie )
    {
        // object_json_clie -> versionamento local do cliente, se existir
        addMsgToLog( "obterLinksToUpdates", "Vou obter as URL zip para download..." );

        JsonObjectBuilder classObj = Json.createObjectBuilder();

        try
        {
            BeanCripto bc = new BeanCripto();
            // obtendo informações que estão em company.json
            classObj.add( "csc", bc.decrypt( obj_InfoClie.getString( "csc" ), "pdvlive" ) );
            classObj.add( "cnpj", obj_InfoClie.getString( "cnpj" ) );
            if( object_json_clie != null )
            {
                classObj.add( "versioning", object_json_clie.toString() );
            }

            addMsgToLog( "Site_Update", obj_InfoClie.getString( "site_storage" ) );

            Map<String, String> hmParamsGet = new HashMap<String, String>();
            hmParamsGet.put( "cnpj", obj_InfoClie.getString( "cnpj" ) );
            String respConsulta = sendDataToServer( obj_InfoClie.getString( "site_storage" ), "/scripts/updates/get_list_urls_updates.php", hmParamsGet, classObj.build() );
            addMsgToLog( "obterLinksToUpdates", "Retorno servidor: " + respConsulta );
            // When sendDataToServer fails it returns plain text starting with Falha, which fails
            // to parse here and falls to the catch, giving result "-".
            JsonObject obj_Consulta = Json.createReader( new StringReader( respConsulta ) ).readObject();

            // An empty reply {} still parses, so it is turned into a local "-" result that quotes
            // the raw text.
            if( obj_Consulta.isEmpty() )
            {
                classObj.add( "msg", "Resultado do json do servidor está em branco ou sem chaveamento:" + respConsulta );
                classObj.add( "result", "-" );
                return classObj.build();
            }

            // A server-side refusal is passed on unchanged, with the server's own msg.
            if( !obj_Consulta.getString( "result" ).equalsIgnoreCase( "+" ) )
            {
                return obj_Consulta;
            }

            System.out.println( obj_Consulta.toString() );

            addMsgToLog( "obterLinksToUpdates", "Link obtido..." );

            return obj_Consulta;
        }
        catch( Exception e )
        {
            StringWriter sw = new StringWriter();
            e.printStackTrace( new PrintWriter( sw ) );
            addMsgToLog( "obterLinksToUpdates", "FALHA: " + sw.toString() );
            // The returned object also keeps the csc, cnpj and versioning fields that were added
            // before the failure.
            classObj.add( "msg", sw.toString() );
            classObj.add( "result", "-" );
            return classObj.build();
        }

    }

    /**
     * Expects the server's success reply: md5_handshake, a files_download array of objects with
     * dest, url and descr, and optionally full_index. Every download finishes before any unzip
     * starts, so a failed download returns before any archive is extracted, while a failed unzip
     * returns with the earlier archives already applied.
     */
    public static JsonObject apply_Updates( JsonObject obj_resultado, String cnpj )
    {

        addMsgToLog( "apply_Updates", "Existem atualizações, vou processar" );

        JsonObjectBuilder classObj = Json.createObjectBuilder();
        try
        {
            if( !obj_resultado.containsKey( "md5_handshake" ) )
            {
                classObj.add( "msg", "Ao analisar o retorno, faltou o hand shake entre esse app e o servidor" );
                classObj.add( "result", "-" );
                return classObj.build();
            }

            if( !obj_resultado.containsKey( "files_download" ) )
            {
                classObj.add( "msg", "Ao analisar o retorno, faltou chaveamento files_download" );
                classObj.add( "result", "-" );
                return classObj.build();
            }

            // Ok, tenho arquivos para download. agora para o update funcionar a
            // contento, vou criar um MD-5 com o total de objetos
            String md5_qtd = getMD5( Integer.toString( obj_resultado.getJsonArray( "files_download" ).size() ) + "live_update_pdv" + cnpj );

            // The server must hash the same string: the array size, a fixed literal and the cnpj
            // joined, e.g. three files give "3" followed by the literal and the cnpj. The
            // comparison ignores case because getMD5 returns lowercase hex.
            if( !md5_qtd.toLowerCase().equalsIgnoreCase( obj_resultado.getString( "md5_handshake" ).toLowerCase() ) )
            {
                classObj.add( "msg", "MD-5 enviado pelo server diferente do MD-5 calculado pelo client" );
                classObj.add( "result", "-" );
                return classObj.build();
            }

            List<String> FileZipDowloaded = new ArrayList<String>();

            // efetuo downloads baseados na array de objetos
            for( int contar = 0; contar < obj_resultado.getJsonArray( "files_download" ).size(); contar++ )
            {
                // A non-numeric dest makes parseInt throw, which ends in the catch below with
                // result "-".
                JsonObject objArray = obj_resultado.getJsonArray( "files_download" ).getJsonObject( contar );
                // baseado no index, crio o path e para diminuir o namespace uso por referencia unica

                String destino_path = getDestPathByIndex( Integer.parseInt( objArray.getString( "dest" ) ) );

                // verifica se o diretorio existe
                File f = new File( destino_path );
                if( !f.exists() )
                {
                    // The result of mkdir is ignored; if the folder still does not exist, the
                    // FileOutputStream in downloadFileFromServer throws and that download returns
                    // "-".
                    f.mkdir();
                }

                // The timestamp name keeps zips in the same folder apart, and the full path is
                // kept for the unzip pass.
                destino_path += MainUpdate.getRandomFile() + ".zip";

                // Download do arquivo
                JsonObject objResultado = downloadFileFromServer( objArray.getString( "url" ), destino_path );
                if( !objResultado.getString( "result" ).equalsIgnoreCase( "+" ) )
                {
                    // Zips already downloaded in earlier iterations stay on disk.
                    return objResultado;
                }

                // Ok baixou beleza...
                System.out.println( "**** EFETUEI DOWNLOAD: " + objArray.getString( "url" ) );
                System.out.println( "---> Descrição: " + objArray.getString( "descr" ) );
                // acrescentando arquivo para ser descompactado
                FileZipDowloaded.add( destino_path );
            }

            CompressorZlib cmp = new CompressorZlib();

            // Agora irei descompactar todos os arquivos de uma vez so
            for( int contarFiles = 0; contarFiles < FileZipDowloaded.size(); contarFiles++ )
            {
                // Quando envia lib, no zip deve vir a pasta lib, fontes fonts e
                // carregar em root, raiz...
                File fileDes = new File( FileZipDowloaded.get( contarFiles ) );
                // Each archive is extracted into the folder it was downloaded to, so its inner
                // paths decide where files land, e.g. a lib/ entry in a dest 0 zip goes to
                // root_path/lib.
                JsonObject objResultadoActionMove = cmp.unzipFileToDirectory( fileDes.getAbsoluteFile().getAbsolutePath(), fileDes.getParent() + System.getProperty( "file.separator" ) );
                if( !objResultadoActionMove.getString( "result" ).equalsIgnoreCase( "+" ) )
                {
                    return objResultadoActionMove;
                }

                // deleteOnExit serves as a fallback in case the immediate delete below does not
                // succeed.
                fileDes.deleteOnExit();
                fileDes.delete();

                System.out.println( "Arquivo " + FileZipDowloaded.get( contarFiles ) + " aplicado COMPLETAMENTE em " + fileDes.getParent() );

            }
            // OK, grava o novo versioning.json; fim
            if( obj_resultado.containsKey( "full_index" ) )
            {
                // Written only when the server sends full_index; the stored shape is
                // {array_versao_pdv: [...]}, which main sends back as versioning on the next run.
                JsonObjectBuilder classObj2 = Json.createObjectBuilder();
                classObj2.add( "array_versao_pdv", obj_resultado.getJsonArray( "full_index" ) );
                // FileWriter truncates, so the previous index is fully replaced.
                JsonWriter wr = Json.createWriter( new FileWriter( config_file.getProperty( "root_path" ) + System.getProperty( "file.separator" ) + "versioning.json" ) );
                wr.writeObject( classObj2.build() );
                wr.close();
            }

            classObj.add( "msg", "Processo efetuado com sucesso" );
            classObj.add( "result", "+" );
        }
        catch( Exception e )
        {
            StringWriter sw = new StringWriter();
            e.printStackTrace( new PrintWriter( sw ) );
            addMsgToLog( "apply_Updates", "FALHA: " + sw.toString() );
            classObj.add( "msg", "Falha em apply_Updates " + e.getMessage() );
            classObj.add( "result", "-" );
        }
        return classObj.build();

    }

    /**
     * Streams the URL body to destino_path in 1 KiB chunks, replacing any existing file there. An
     * HTTP error status (400 and up) makes getInputStream throw, which returns result "-" with the
     * exception message.
     */
    public static JsonObject downloadFileFromServer( String ServerURL, String destino_path )
    {
        addMsgToLog( "downloadFileFromServer", "Efetuando download de " + ServerURL + " destino " + destino_path );
        JsonObjectBuilder classObj = Json.createObjectBuilder();

        try
        {

            URL url = new URL( ServerURL );
            HttpURLConnection hc = (HttpURLConnection) url.openConnection();

            hc.setRequestProperty( "Content-Language", "pt-BR" );
            hc.setUseCaches( false );
            hc.setDoInput( true );
            // No request body is sent, so the connection uses the default GET method.
            hc.setDoOutput( false );

            BufferedInputStream in1 = new BufferedInputStream( hc.getInputStream() );
            FileOutputStream out = new FileOutputStream( destino_path );

            int i;
            byte[] bytesArray = new byte[ 1024 ];

            // read returns -1 at end of stream; i is the count actually filled, so the last
            // partial chunk is written at its true length.
            while( ( i = in1.read( bytesArray, 0, 1024 ) ) != -1 )
            {
                out.write( bytesArray, 0, i );
            }

            in1.close();
            out.close();

            classObj.add( "msg", "Download efetuado com sucesso" );
            classObj.add( "result", "+" );
        }
        catch( Exception e )
        {
            StringWriter sw = new StringWriter();
            e.printStackTrace( new PrintWriter( sw ) );
            addMsgToLog( "downloadFileFromServer", "FALHA: " + sw.toString() );
            classObj.add( "msg", "Falha em downloadFileFromServer " + e.getMessage() );
            classObj.add( "result", "-" );
        }

        return classObj.build();
    }

    /**
     * Reads root_path/live_configs/company.json, from which callers take cnpj, csc and
     * site_storage. Returns null, after logging, when the file is missing or any read or parse
     * step throws.
     */
    private static JsonObject readCompanyInfos()
    {
        try
        {
            File f = new File( config_file.getProperty( "root_path" ) + System.getProperty( "file.separator" ) + "live_configs" + System.getProperty( "file.separator" ) + "company.json" );

            if( !f.exists() )
            {
                addMsgToLog( "readCompanyInfos", "Arquivo " + f.getAbsolutePath() + " inexistente" );
                return null;
            }
            StringBuilder sbContentFile = readContentFileGenerical( f.getAbsolutePath() );

            JsonObject object_json = Json.createReader( new StringReader( sbContentFile.toString() ) ).readObject();

            return object_json;
        }
        catch( Exception e )
        {
            StringWriter sw = new StringWriter();
            e.printStackTrace( new PrintWriter( sw ) );
            addMsgToLog( "readCompanyInfos", sw.toString() );
            return null;
        }
    }

    /**
     * Metodo responsavel por ler o arquivo e retornar o conteudo TXT
     *
     * @param posAll caminho do arquivo
     * @return conteudo do arquivo em UTF-8
     * @throws Exception
     */
    private static StringBuilder readContentFileGenerical( String posAll ) throws Exception
    {
        StringBuilder classStrEnv = new StringBuilder();
        String classReadAll = null;
        try( final InputStream in = Files.newInputStream( Paths.get( posAll ) ) )
        {
            // The whole file is read at once and decoded as UTF-8.
            classReadAll = new String( in.readAllBytes(), StandardCharsets.UTF_8 );
        }
        catch( IOException e )
        {
            // The exception is swallowed, leaving classReadAll null, so append writes the text
            // null and the callers then get a JSON parse failure.
            e.printStackTrace();
        }
        classStrEnv.append( classReadAll );
        return classStrEnv;
    }

    /**
     * FileWriter without append overwrites the file, so only the most recent server error is kept
     * under root_path.
     */
    private static void saveResultErrorFromServer( String resultTXT )
    {

        try
        {
            File fdst = new File( config_file.getProperty( "root_path" ) + System.getProperty( "file.separator" ) + "err_server_download_pdv.log" );
            FileWriter outLog = new FileWriter( fdst );
            outLog.write( resultTXT );
            outLog.close();
        }
        catch( Exception e )
        {
            StringWriter sw = new StringWriter();
            e.printStackTrace( new PrintWriter( sw ) );
            addMsgToLog( "saveResultErrorFromServer", "FALHA: " + sw.toString() );
        }
    }

    /**
     * Returns true when this process gets an exclusive lock on user.dir/lock/lockLiveUpdate.lock
     * and false when another process holds it. The lock folder follows the working directory, not
     * root_path.
     */
    private static boolean createLockFile() throws Exception
    {

        addMsgToLog( "createLockFile", "Diretorio do App para criação do lock: " + System.getProperty( "user.dir" ) );

        FileChannel channel = null;
        FileLock lock = null;
        File file = null;

        String filePath = System.getProperty( "user.dir" ) + System.getProperty( "file.separator" ) + "lock" + System.getProperty( "file.separator" );

        // cria o dir para criacao do lock
        File fdir = new File( filePath );
        if( !fdir.exists() )
        {
            fdir.mkdir();
        }

        String lockFile = "lockLiveUpdate.lock";

        file = new File( filePath, lockFile );
        RandomAccessFile raf = new RandomAccessFile( file, "rw" );
        System.out.println( "Arquivo de lock - " + filePath + " >> " + lockFile );
        channel = raf.getChannel();
        // tryLock returns at once instead of waiting, giving null when the lock is held elsewhere.
        lock = channel.tryLock();
        if( lock == null )
        {
            return false;
        }
        else
        {
            // The file is removed when the JVM exits, so a normal exit leaves no lock file behind.
            file.deleteOnExit();

            ByteBuffer buf = ByteBuffer.allocate( 8 );
            // Stores an 8-byte big-endian long of the current time plus 10,000 ms, e.g. 1,000,000
            // becomes 1,010,000; force pushes it to disk.
            buf.putLong( System.currentTimeMillis() + ( 10 * 1000 ) );
            buf.flip();
            channel.write( buf );
            channel.force( false );
        }

        return true;
    }

    /**
     * Loads into the shared config_file, adding to any keys it already holds, and returns that
     * same instance. Any IOException, a missing file included, is logged and gives null.
     */
    public static Properties loadConfigurationFile( String carregar_file )
    {
        try
        {
            config_file.load( new FileInputStream( carregar_file ) );
        }
        catch( IOException f )
        {
            StringWriter sw = new StringWriter();
            f.printStackTrace( new PrintWriter( sw ) );
            MainUpdate.addMsgToLog( "loadConfigurationFile", sw.toString() );
            return null;
        }

        return config_file;
    }

    public static void addMsgToLog( String Metodo, String MSG )
    {
        // The current date and time are appended; where the line ends up depends on whether main
        // has already redirected System.out.
        System.out.println( "Origem:" + Metodo + " msg: " + MSG + " [" + new Date() + "]" );
    }

    /**
     * Maps the numeric dest of a download to a folder under root_path, always ending in a
     * separator because the caller appends the file name directly; e.g. 2 gives root_path/lib/,
     * while 7 or -1 gives root_path/java/.
     */
    private static String getDestPathByIndex( int intIndex )
    {

        // indice 0 = raiz; qualquer indice desconhecido vai para java
        switch( intIndex )
        {
            case 0:
                // raiz
                return config_file.getProperty( "root_path" ) + System.getProperty( "file.separator" );
            case 1:
                // schemas
                return config_file.getProperty( "root_path" ) + System.getProperty( "file.separator" ) + "schemas" + System.getProperty( "file.separator" );
            case 2:
                return config_file.getProperty( "root_path" ) + System.getProperty( "file.separator" ) + "lib" + System.getProperty( "file.separator" );
            case 3:
                return config_file.getProperty( "root_path" ) + System.getProperty( "file.separator" ) + "fonts" + System.getProperty( "file.separator" );
            case 4:
                return config_file.getProperty( "root_path" ) + System.getProperty( "file.separator" ) + "css" + System.getProperty( "file.separator" );
            default:
                return config_file.getProperty( "root_path" ) + System.getProperty( "file.separator" ) + "java" + System.getProperty( "file.separator" );
        } // switch

    } // fim getDestPathByIndex

    /**
     * Builds a query string from parameters, e.g. {cnpj=12 34} gives cnpj=12+34, and writes
     * jsonBody, or {} when null, as a UTF-8 body; setDoOutput makes HttpURLConnection send a POST.
     * Returns the trimmed response text, or on any failure saves the stack trace via
     * saveResultErrorFromServer and returns text starting with Falha em sendDataToServer.
     */
    public static String sendDataToServer( String SERVER_URL_PC, String URLController, Map<?, ?> parameters, JsonObject jsonBody )
    {
        try
        {
            StringBuilder postData = new StringBuilder();
            for( Iterator<?> iterator = parameters.keySet().iterator(); iterator.hasNext();)
            {
                // The separator goes only between pairs, so there is no leading or trailing
                // ampersand.
                if( postData.length() != 0 )
                {
                    postData.append( '&' );
                }
                String key = (String) iterator.next();
                // Keys and values are cast to String; any other type throws ClassCastException,
                // which the catch turns into the failure text.
                postData.append( URLEncoder.encode( key, "UTF-8" ) ).append( '=' ).append( URLEncoder.encode( (String) parameters.get( key ), "UTF-8" ) );

            } //for

            URL url = new URL( SERVER_URL_PC + URLController + "?" + postData.toString() );
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput( true );
            conn.setRequestProperty( "Content-Type", "application/json; charset=utf-8" );
            conn.setRequestProperty( "Content-Length", "" + Integer.toString( postData.toString().getBytes().length ) );
            conn.setRequestProperty( "Content-Language", "pt-BR" );
            conn.setUseCaches( false );
            conn.setDoInput( true );
            conn.setDoOutput( true );

            String sJsonData = "{}";
            //Send request
            if( jsonBody != null )
            {
                sJsonData = jsonBody.toString();
            }

            // Create Buffer and Send
            conn.getOutputStream();
            Charset utf8charset = Charset.forName( "UTF-8" );
            utf8charset.encode( sJsonData );

            BufferedWriter writer = new BufferedWriter( new OutputStreamWriter( conn.getOutputStream(), "UTF-8" ) );
            writer.write( sJsonData );
            writer.flush();
            writer.close();

            //Get Response
            Reader in = new InputStreamReader( conn.getInputStream(), "UTF-8" );
            StringBuilder retorno = new StringBuilder();
            char[] buff = new char[ 1024 ];
            int l;
            // Reads until -1, appending only the l chars actually filled each time.
            while( ( l = in.read( buff ) ) != -1 )
            {
                retorno.append( buff, 0, l );
            }
            in.close();
            return retorno.toString().trim();
        }
        catch( Exception e )
        {
            StringWriter sw = new StringWriter();
            e.printStackTrace( new PrintWriter( sw ) );

            saveResultErrorFromServer( sw.toString() );
            addMsgToLog( "sendDataToServer", "FALHA: " + sw.toString() );
            return "Falha em sendDataToServer: " + sw.toString();
        }
    } // fim sendDataToServer

    /**
     * Returns the lowercase hex MD5 of the UTF-8 bytes, two digits per byte and 32 chars in all;
     * %02x prints a negative byte as its unsigned value, e.g. -1 becomes ff.
     */
    public static String getMD5( String cnpjClie ) throws NoSuchAlgorithmException
    {

        MessageDigest m = MessageDigest.getInstance( "MD5" );
        m.reset();
        byte[] bytes = cnpjClie.getBytes( StandardCharsets.UTF_8 );
        byte[] digest = m.digest( bytes );
        StringBuilder hashtext = new StringBuilder();
        for( byte b : digest )
        {
            hashtext.append( String.format( "%02x", b ) );
        }
        return hashtext.toString();
    } // fim getMD5

    public static String getRandomFile()
    {
        Calendar cal = Calendar.getInstance();

        int mes_temp = cal.get( Calendar.MONTH );
        // Calendar.MONTH starts at zero, so one is added to give the usual month number.
        mes_temp++;
        // Fields are joined without padding, e.g. day 5 of the third month at 14:07:09.123 gives
        // 5_3_<year>_14_7_9_123.
        return cal.get( Calendar.DAY_OF_MONTH ) + "_" + mes_temp + "_" + cal.get( Calendar.YEAR ) + "_" + cal.get( Calendar.HOUR_OF_DAY ) + "_" + cal.get( Calendar.MINUTE ) + "_" + cal.get( Calendar.SECOND ) + "_" + cal.get( Calendar.MILLISECOND );

    } // fim getRandomFile

}
