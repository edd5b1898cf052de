package com.galvitix.electroserver.installer;

import com.install4j.api.CustomScreen;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

/**
 * Installer screen for the chat server and the optional web server addresses and ports; listens to
 * its own checkbox to enable the web server fields.
 */
public class ServerSettingsScreen extends CustomScreen implements ItemListener
{
  
  private JTextField _chatServerPortField;
  private JComboBox _chatServerIpCombo;
  private JTextField _webServerPortField;
  private JComboBox _webServerIpCombo;
  private JCheckBox _webServerEnabledBox;
  
  
  public ServerSettingsScreen()
  {

    String[] ips = InstallerHelper.getIps();
  	_chatServerIpCombo = new JComboBox(ips);
  	_chatServerIpCombo.setEditable(true);
  	_webServerIpCombo = new JComboBox(ips);
  	_webServerIpCombo.setEditable(true);
  	_chatServerPortField = new JTextField("9875");
  	_webServerPortField  = new JTextField("8080");
  	_webServerEnabledBox = new JCheckBox();
  	// Starts unchecked, with the web server fields disabled to match; the listener follows each change.
  	_webServerEnabledBox.setSelected( false );
  	_webServerEnabledBox.addItemListener( this );
  	itemStateChanged( null );
  	
    JPanel chatServerPanel = new JPanel();
	  chatServerPanel.setLayout( new GridLayout( 2, 2 ) );
	  
	  TitledBorder chatServerTitle = BorderFactory.createTitledBorder("Chat Server Settings");
	  chatServerPanel.setBorder(chatServerTitle);
	  chatServerPanel.add( new JLabel("IP Address: ") );
	  chatServerPanel.add( _chatServerIpCombo );
	  chatServerPanel.add( new JLabel("Port: ") );
	  chatServerPanel.add( _chatServerPortField );
	  
    JPanel webServerPanel = new JPanel();
	  webServerPanel.setLayout( new GridLayout( 3, 2 ) );
	  
	  TitledBorder webServerTitle = BorderFactory.createTitledBorder("Web Server Settings");
	  webServerPanel.setBorder(webServerTitle);
	  webServerPanel.add( new JLabel("Enabled: ") );
	  webServerPanel.add( _webServerEnabledBox );
	  webServerPanel.add( new JLabel("IP Address: ") );
	  webServerPanel.add( _webServerIpCombo );
	  webServerPanel.add( new JLabel("Port: ") );
	  webServerPanel.add( _webServerPortField );

	  Box vertBox = Box.createVerticalBox();
	  
	  vertBox.add( chatServerPanel );
	  vertBox.add( new JLabel("") );
	  vertBox.add( webServerPanel );
	  add(vertBox, BorderLayout.CENTER);

  }
  
  public boolean next() {
  	
  	boolean webServerEnabled = _webServerEnabledBox.isSelected();

  	// The web server settings are tested only when it is enabled; a disabled web server's fields
  	// are still read by the install action.
  	if ( webServerEnabled ) {
	  	
  	  // if the web server is enabled check to see if this application is able to create a socket using these ips and ports
      String webServerIp   = _webServerIpCombo.getSelectedItem().toString();
      String webServerPort = _webServerPortField.getText();
  	  // Availability is only advisory: after a failed check the user may answer yes and keep the
  	  // settings.
  	  boolean webServerValid = InstallerHelper.checkIpAndPort( webServerIp, webServerPort );
  	  
  	  if ( webServerValid == false ) {
  	  	// ask the user whether or not they want to continue with this web server ip and port
  	    int response = JOptionPane.showConfirmDialog( this.getFrame(), "The web server IP and port settings you have chosen don't appear to be available. Are you sure you want to use these?", "Installer", JOptionPane.YES_NO_OPTION );
        // Only yes keeps the settings; closing the dialog counts as no.
        if ( response != JOptionPane.YES_OPTION ) {
          return false;
        }
  	  }
  	  
  	}

	  // check to see if this application is able to create a socket using these ips and ports
    String chatServerIp   = _chatServerIpCombo.getSelectedItem().toString();
    String chatServerPort = _chatServerPortField.getText();
	  boolean chatServerValid = InstallerHelper.checkIpAndPort( chatServerIp, chatServerPort );
	  
	  if ( chatServerValid == false ) {
	  	// ask the user whether or not they want to continue with this chat server ip and port
	    int response = JOptionPane.showConfirmDialog( this.getFrame(), "The chat server IP and port settings you have chosen don't appear to be available. Are you sure you want to use these?", "Installer", JOptionPane.YES_NO_OPTION );
      if ( response != JOptionPane.YES_OPTION ) {
        return false;
      }
	  }
	 
  	return true;
  }
  
  
  public void itemStateChanged( ItemEvent e ) {
  	if ( _webServerEnabledBox.isSelected() ) {
  	  _webServerIpCombo.setEnabled( true );
  	  _webServerPortField.setEnabled( true );
  	} else {
  	  _webServerIpCombo.setEnabled( false );
  	  _webServerPortField.setEnabled( false );
  	}
  }
  
  
  public boolean isWebServerEnabled() {
  	return _webServerEnabledBox.isSelected();
  }
  
  /**
   * getSelectedItem can be null when the list is empty and nothing was typed, making toString
   * throw.
   */
  public String getWebServerIp() {
  	return _webServerIpCombo.getSelectedItem().toString();
  }

  /**
   * Throws NumberFormatException on non-numeric text; next does not reject such text if the user
   * confirms, so the failure surfaces in the install action.
   */
  public int getWebServerPort() {
  	return Integer.parseInt(_webServerPortField.getText());
  }

  public String getChatServerIp() {
  	return _chatServerIpCombo.getSelectedItem().toString();
  }

  public int getChatServerPort() {
	  return Integer.parseInt(_chatServerPortField.getText());
  }

  public String getTitle() {
    return "Configure the Servers";
  }

  public String getSubTitle() {
    return "Use these fields to configure the IP addresses and ports of the servers.";
  }

  public boolean isFillHorizontal() {
    return false;
  }

  public boolean isFillVertical() {
    return false;
  }

}
