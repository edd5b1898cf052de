/*
 * Collects the administrator username and password on an install4j wizard screen and keeps the
 * wizard from advancing until both are non-blank. ElectroServerInstallAction later reads the two
 * values through getUsername and getPassword.
 */
package com.galvitix.electroserver.installer;

import com.install4j.api.CustomScreen;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

public class AdministratorSettingsScreen extends CustomScreen
{
	
  private JTextField _usernameField;
  
  private JTextField _passwordField;

  public AdministratorSettingsScreen()
  {
  	
    // The username starts filled in, so by default only the password has to be typed. The password
    // sits in a plain JTextField, so it is shown as it is typed.
    _usernameField = new JTextField("System");
    _passwordField = new JTextField();

    JPanel settingsPanel = new JPanel();
	  settingsPanel.setLayout( new GridLayout( 2,2 ) );
	  
	  TitledBorder title = BorderFactory.createTitledBorder("Administrator Settings");
	  settingsPanel.setBorder(title);
	  
	  settingsPanel.add( new JLabel("Username: ") );
	  settingsPanel.add( _usernameField );
	  settingsPanel.add( new JLabel("Password: ") );
	  settingsPanel.add( _passwordField );
	  
	  add(settingsPanel, BorderLayout.CENTER);

  }
  
  /**
   * The password is checked only if the username passed, so focus lands on the first blank field.
   * Whitespace-only text counts as blank, so "  " fails. One warning covers both cases, and
   * returning false keeps the wizard on this screen.
   */
  public boolean next() {
    String username = _usernameField.getText();
    String password = _passwordField.getText();
    
    boolean error = false;
    if ( username.trim().length() == 0 ) {
      _usernameField.requestFocus();
      error = true;
    }
    if ( error == false ) {
      if ( password.trim().length() == 0 ) {
        _passwordField.requestFocus();
        error = true;
      }
    }
    
    if ( error == true ) {
      JOptionPane.showMessageDialog(this.getFrame(), "All fields must be populated to continue!", "Installer", JOptionPane.WARNING_MESSAGE);
      return false;
    } else {
      return true;
    }
    
  }
  
  
  /**
   * The text is returned untrimmed, so leading or trailing spaces are carried into
   * configuration.xml.
   */
  public String getUsername() {
    return _usernameField.getText();
  }
  
  public String getPassword() {
    return _passwordField.getText();
  }
  
  public String getTitle() {
    return "Configure the Administrator Account";
  }

  public String getSubTitle() {
    return "Set the username and password of the administrator account.";
  }

  public boolean isFillHorizontal() {
    return false;
  }

  public boolean isFillVertical() {
    return false;
  }

}
