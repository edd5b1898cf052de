/*
 * Writes the values entered on the two custom wizard screens into the installed configuration.xml
 * and into the server settings files of the bundled examples. performAction first copies the
 * screen values into fields, then calls updateConfigFiles. updateConfigFiles rewrites each file in
 * place by reading it with openFile, handing placeholder text and values to
 * InstallerHelper.replace, and writing it back with saveFile. The first exception stops the
 * remaining file updates; it is written out by log and makes performAction return false.
 */
package com.galvitix.electroserver.installer;

import com.install4j.api.InstallAction;
import com.install4j.api.InstallerWizardContext;
import com.install4j.api.ProgressInterface;
import com.install4j.api.UserCanceledException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

public class ElectroServerInstallAction extends InstallAction
{

	private boolean _canceled = false;
  private String _userName; 
  private String _password;
  private String _chatServerIp;
  private int _chatServerPort;
  private boolean _webServerEnabled;
  private String _webServerIp;
  private int _webServerPort;

  public void cancel()
  {
    _canceled = true;
  }

  public int getPercentOfTotalInstallation()
  {
    return 20;
  }

  public boolean performAction( InstallerWizardContext installerWizardContext, ProgressInterface progressInterface ) throws UserCanceledException
  {

    // If either screen is not part of this wizard, the getter calls below fail before the try
    // block is reached.
    AdministratorSettingsScreen adminScreen = (AdministratorSettingsScreen)installerWizardContext.getCustomScreenOfClass( AdministratorSettingsScreen.class );
    ServerSettingsScreen serverScreen = (ServerSettingsScreen)installerWizardContext.getCustomScreenOfClass( ServerSettingsScreen.class );
    _userName = adminScreen.getUsername();
    _password = adminScreen.getPassword();
    
    _chatServerIp = serverScreen.getChatServerIp();
    // Both port getters parse their fields with Integer.parseInt, so text such as "80a" throws
    // NumberFormatException here, outside the try. The web server port is parsed even when the web
    // server is disabled.
    _chatServerPort = serverScreen.getChatServerPort();
    _webServerEnabled = serverScreen.isWebServerEnabled();
    _webServerIp = serverScreen.getWebServerIp();
    _webServerPort = serverScreen.getWebServerPort();

    try {
      updateConfigFiles( installerWizardContext );
      return true;
    } catch ( Exception e ) {
      log( e.getMessage() );
      // Each stack frame is written as its own log line after the message.
      for ( int i = 0 ; i < e.getStackTrace().length ; i++ ) {
        log( e.getStackTrace()[i].toString() );
      }
      return false;
    }

  }

  /**
   * Left empty, so files already rewritten before a failure keep their new contents.
   */
  public void rollback( InstallerWizardContext installerWizardContext, ProgressInterface progressInterface )
  {
  }

  private void updateConfigFiles( InstallerWizardContext context ) throws Exception {

    File installationDirectory = context.getInstallationDirectory();
    String installationDirectoryPath = installationDirectory.getAbsolutePath();
    Properties systemProperties = System.getProperties();
    // The separator is "\" on Windows and "/" elsewhere. It joins the paths and also replaces the
    // "{\}" token inside configuration.xml.
    String fileSeparator = systemProperties.getProperty("file.separator");
    
    // Start with the ElectroServer config file
    String configFilePath = installationDirectoryPath + fileSeparator +
                            "configuration.xml";
    
    String configString = openFile( configFilePath );
    // Values are turned into text before replacement; for example, false becomes "false" and port
    // 8080 becomes "8080". The web server entries are written even when the web server is
    // disabled, using whatever the disabled fields hold.
    configString = InstallerHelper.replace( configString, "Replacable Web Server Enabled",     Boolean.toString(_webServerEnabled) );
    configString = InstallerHelper.replace( configString, "Replacable Web Server IP",          _webServerIp );
    configString = InstallerHelper.replace( configString, "Replacable Web Server Port",        Integer.toString(_webServerPort) );
    configString = InstallerHelper.replace( configString, "Replacable Chat Server IP",         _chatServerIp );
    configString = InstallerHelper.replace( configString, "Replacable Chat Server Port",       Integer.toString(_chatServerPort) );
    // Only the admin credentials go through escapeXml. The IP strings are passed on exactly as
    // entered.
    configString = InstallerHelper.replace( configString, "Replacable Admin Username",         escapeXml( _userName ) );
    configString = InstallerHelper.replace( configString, "Replacable Admin Password",         escapeXml( _password ) );
    configString = InstallerHelper.replace( configString, "{\\}", fileSeparator );
    saveFile( configString, configFilePath );
    

    // Now handle the Example Client-side configuration files...
    String examplesPath = installationDirectoryPath + fileSeparator +
                          "Examples" + fileSeparator;
    
    // Each of these eight folders must contain a ServerSettings.xml. A missing file throws from
    // openFile, which ends the loop and makes the action return false.
    String[] examplesSettings = {
      examplesPath + "Flash MX" + fileSeparator + "Basic Chat" + fileSeparator,
      examplesPath + "Flash MX" + fileSeparator + "DatabasePlugin" + fileSeparator,
      examplesPath + "Flash MX" + fileSeparator + "EmailPlugin" + fileSeparator,
      examplesPath + "Flash MX" + fileSeparator + "LoadVarsExample" + fileSeparator,
      examplesPath + "Flash MX" + fileSeparator + "SimplePlugin" + fileSeparator,
      examplesPath + "Flash MX" + fileSeparator + "Tic Tac Toe" + fileSeparator,
      examplesPath + "Flash MX" + fileSeparator + "whiteboard" + fileSeparator,
      examplesPath + "Flash MX 2004" + fileSeparator + "Basic Chat" + fileSeparator 
    };
    
    for ( int i = 0 ; i < examplesSettings.length ; i++ ) {
      
      // Each example has a server settings file in those directories that might need altered.
      String currentFile = examplesSettings[i] + "ServerSettings.xml";
      String fileData = openFile( currentFile );
      
      // Look for the current IP and replace it with the IP of the Chat Server.
      fileData = InstallerHelper.replace( fileData, "127.0.0.1",  _chatServerIp );
      
      // Look for the port 9875 and replace it with the new port.
      fileData = InstallerHelper.replace( fileData, "9875",  Integer.toString(_chatServerPort) );
      
      // save file
      saveFile( fileData, currentFile);
    }
    
    // Now look at the Theo Avatar example config.xml file
    String avatarConfigFilePath = examplesPath + "TheoAvatar" + fileSeparator + "config.xml";
    // The TheoAvatar config gets the same IP and port substitution as the ServerSettings.xml
    // files.
    String avatarConfigString = openFile( avatarConfigFilePath );
    avatarConfigString = InstallerHelper.replace( avatarConfigString, "127.0.0.1",  _chatServerIp );
    avatarConfigString = InstallerHelper.replace( avatarConfigString, "9875",  Integer.toString(_chatServerPort) );
    saveFile( avatarConfigString, avatarConfigFilePath );
    
  }
  
  // The administrator's name and password are text inside configuration.xml's elements
  private static String escapeXml( String text ) {
    // "&" is replaced first so that the ampersands added by "&lt;" and "&gt;" are not escaped a
    // second time. For example, "a<b&c" becomes "a&lt;b&amp;c".
    return text.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" );
  }

  private String openFile( String fileName ) throws Exception {
    File configFile = new File( fileName );
    // The buffer is sized from File.length cast to int. The bytes are decoded with the platform
    // default charset, which is the same charset saveFile uses to encode.
    byte[] fileBytes = new byte[(int)configFile.length()];
    FileInputStream fin = new FileInputStream( configFile );
    fin.read(fileBytes);
    fin.close();
    return new String( fileBytes );
  }
  
  private void saveFile( String fileContents, String fileName ) throws Exception {
    saveFile( fileContents, new File( fileName ) );
  }
  private void saveFile( String fileContents, File fileName ) throws Exception {
    // Opening the FileOutputStream truncates the existing file before the new contents are
    // written.
    FileOutputStream fout = new FileOutputStream( fileName );
    fout.write( fileContents.getBytes() );
    fout.close();
  }
  
  private void log( String message ) {
    try {
      message = message + "\r\n";
      // The log file is opened in append mode, so messages accumulate across runs. A null message
      // is written as "null". Any I/O failure is swallowed, so logging never changes
      // performAction's result.
      FileOutputStream fout = new FileOutputStream( "c:\\installer.log", true );
      fout.write( message.getBytes() );
      fout.close();
    } catch ( Exception e ) {
      // do nothing
    }
  }
}
