/*
 * Boots the JavaFX point-of-sale client. start exits when another process already holds the lock
 * file, then sets the encoding properties, loads the base configuration and creates the working
 * directories before showing the login screen. After that the login and PDV screens alternate: a
 * successful login opens the PDV window, and a PDV result of 1 sends control back to login, which
 * first closes that window through window_PDV. Every step reports its messages and logging through
 * the shared ConfigurationApp singleton.
 */
package br.com.quabeto.pdv.main;

import br.com.quabeto.pdv.engines.ConfigurationApp;
import br.com.quabeto.pdv.screens.ScreenPDV;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

import javafx.application.Application;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.control.Alert.AlertType;
import javafx.stage.Screen;
import javafx.stage.Stage;

public class MainApp extends Application {
	
	/**
	 * Subdirectories that initDirs creates under the configured root_path; missing ones are made
	 * and existing ones are left as they are.
	 */
	private static String[] ESSENTIAL_DIRS = {"tmp","xml_submit","json_submit","live_configs"};
	
	/**
	 * The PDV stage that is open, or null. createAndShowLogin closes and clears it, so a return to
	 * login never leaves an old PDV window behind.
	 */
	private Stage window_PDV = null;

	@Override
	public void start(Stage aStage) {
		
		try {
			
			System.out.println("file.encoding: " + System.getProperty("file.encoding"));
			System.out.println("sun.jnu.encoding: " + System.getProperty("sun.jnu.encoding"));
			System.out.println("Default Encoding: " + getEncoding());
						
			ConfigurationApp config = ConfigurationApp.getInstance();
			
			// The lock check runs before the configuration is loaded, so a second instance exits
			// without reading the configuration or writing to the log.
			if(!createLockFile()) {
				config.showMsg("Instância já sendo executada", "Já existe uma instância do PDV executando nessa máquina/terminal", AlertType.WARNING);
				System.exit(0);
				return;
			}
			
			config.setContingenciaQuabeTo(false);
			
			System.setProperty("file.encoding","UTF-8");
			System.setProperty("sun.jnu.encoding","UTF-8");
			
			if(!System.getProperty("file.encoding").equalsIgnoreCase("UTF-8")) {
				config.showMsg(	"Falha ao inicializar. Charset encoding deve ser UTF-8.",
								"Charset atual é " + System.getProperty("file.encoding") + " Use na inicialização -Dfile.encoding=UTF-8",
								AlertType.ERROR);
				System.exit(1);
				return;
			}
			
			config.addMsgToLog("main", "Iniciou");
			
			// A null result stops startup with exit code 1. initDirs later reads root_path through
			// getConfigFile, so this load has to come first.
			if(config.loadConfigurationFile(System.getProperty("file.separator") + "quabeto" + System.getProperty("file.separator") + "app" + System.getProperty("file.separator") + "app_configs.cfg") == null) {
				config.showMsg("Falha ao inicializar. Arquivo base de configuração não localizado", "O arquivo /quabeto/app/app_configs.cfg não foi localizado", AlertType.ERROR);
				System.exit(1);
				return;
			}
			
			System.out.println(System.getProperty("file.encoding"));
			
			// Iniciando estruturas do PDV, baseado no root_path
			initDirs();
			
			// Exibindo Login do sistema
			createAndShowLogin();
		
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
		
	}

	public static void main(String[] args) {
		launch(args);
	}

	/**
	 * Inicializando o diretório de armazenamentos de XML, tmp, etc
	 */
	private void initDirs() {
		
		ConfigurationApp config = ConfigurationApp.getInstance();
		
		try {
		
			// mkdirs also creates any missing parent directories. Its boolean result is ignored,
			// so a directory that cannot be created is not reported here.
			for (int i = 0; i < ESSENTIAL_DIRS.length; i++) {
				File tmp = new File( config.getConfigFile().getProperty("root_path") + System.getProperty("file.separator") +  ESSENTIAL_DIRS[i]);
				
				if(!tmp.exists()) {
					tmp.mkdirs();
				}
				
			}
		
		} catch (Exception e) {
			System.out.println(e.getMessage());
			e.printStackTrace();
			config.showMsg("Falha ao executar o método: initDirs", e.getMessage(), AlertType.ERROR);
		}
		
	}
	
	
	/** 
	 * Montando e exibindo PDV rápido
	 */
	private void createAndShowPDV() {
		
		ConfigurationApp config = ConfigurationApp.getInstance();
		
		try {
			
			ScreenPDV pdv = new ScreenPDV();
			Scene sceneLogin = pdv.createComponents(this);
			Stage stageScreenPDV;
			
			// When createComponents returns null, no window is built and nothing more happens; the
			// login screen is not shown again.
			if(sceneLogin != null) {
			
				Rectangle2D primaryScreenBounds = Screen.getPrimary().getBounds(); 
				stageScreenPDV = new Stage();
				stageScreenPDV.setTitle("PDV QUABETO - Versão PDV: 1.0.51");
				stageScreenPDV.setResizable(false);
				stageScreenPDV.setScene(sceneLogin);
				// The stage is placed at the top-left corner of the primary screen, and its size
				// comes from the scene.
				stageScreenPDV.setX(primaryScreenBounds.getMinX());
				stageScreenPDV.setY(primaryScreenBounds.getMinY());
				stageScreenPDV.getIcons().add(config.getIconImage("", "favicon.png"));
				window_PDV = stageScreenPDV;
				
				pdv.setStageScreen(window_PDV);
				
				// A result of 1 goes back to login, which closes this stage; any other value
				// leaves the PDV window open.
				int result_screenPDV = pdv.initPDV();
				if(result_screenPDV == 1) {
					createAndShowLogin();
				}
				
			}
		
		} catch (Exception e) {
			System.out.println(e.getMessage());
			e.printStackTrace();
			config.showMsg("Falha ao executar o método: createAndShowPDV", e.getMessage(), AlertType.ERROR);
		}
		
		
	}

	
	/**
	 * Montando e exibindo tela de login.
	 */
	public void createAndShowLogin() {
		
		// The previous PDV window is closed first, so returning from the PDV does not leave two
		// PDV stages open.
		if(window_PDV != null) {
			window_PDV.close();
			window_PDV = null;
		}
		
		ConfigurationApp config = ConfigurationApp.getInstance();
		
		try {
			
			Login login = new Login();
			
			// A true result leads to the PDV screen. A false result builds no PDV window.
			if(login.createAndShowComponents(this)) {
				
				// Show main scren PDV
				createAndShowPDV();
				
			}
			
			
		} catch (Exception e) {
			e.printStackTrace();
			config.showMsg("Falha em createAndShowLogin", e.getMessage(), AlertType.ERROR);
			config.addMsgToLog("createAndShowLogin", e.getMessage());
		}
	}
	
	
	/**
	 * Takes an exclusive OS lock on user.dir/lock/lockQuabeTo_PDV.lock and returns false when
	 * another process holds it. The channel is left open, so the lock stays held after this method
	 * returns. On success the file is marked for deletion at normal JVM exit and receives an
	 * 8-byte long, the current time plus 10000 ms, which force pushes to disk.
	 */
	private static boolean createLockFile() throws Exception { 
        RandomAccessFile rasLockFile = null; 
        FileLock fileLock = null; 
        FileChannel chanLockFile = null; 
        ByteBuffer buf = null; 
        String lockDir=""; 
        String lockfile=""; 
 
        System.out.println("Diretorio do App: " +System.getProperty("user.dir"));
        
        lockDir=System.getProperty("user.dir") + System.getProperty("file.separator") + "lock" + System.getProperty("file.separator"); 
        File diretorio = new File(lockDir);
        if (!diretorio.exists()) {
        	diretorio.mkdir();
        }
        
        lockfile="lockQuabeTo_PDV.lock"; 
        
        File f = new File(lockDir, lockfile);
        
        rasLockFile = new RandomAccessFile(f, "rw"); 
        
        System.out.println("Arquivo de lock - " +lockDir+ " >> " +lockfile); 
  
        chanLockFile = rasLockFile.getChannel(); 
        // tryLock does not wait. It returns null when another program holds the lock, and it
        // throws if this JVM already holds an overlapping lock.
        fileLock = chanLockFile.tryLock(); 
 
        if (fileLock != null) { 
            f.deleteOnExit(); 
            buf = ByteBuffer.allocate(8); 
            buf.putLong(System.currentTimeMillis() + 10000).flip(); 
            chanLockFile.write(buf); 
            chanLockFile.force(false); 
            return true; 
        } else { 
            return false; 
        } 
    }
	
	
	/**
	 * Reports the platform default charset by building a reader with no explicit charset. The
	 * content of the stream does not matter, and the name returned is the historical one, such as
	 * UTF8 rather than UTF-8.
	 */
	public static String getEncoding() {      
        byte[] bytes = {0x44};
        InputStream in = new ByteArrayInputStream(bytes);
        InputStreamReader r = new InputStreamReader(in);

        return r.getEncoding();
    }

}
