/*
 * Opens a standalone window with an editable IP list and a port field, then prints to standard
 * output whether that IP and port pass InstallerHelper.checkIpAndPort. Choosing an IP through
 * ChangedIPListener and leaving the port field through PortNumberVerifier both call
 * ipOrPortChanged. ipOrPortChanged reads both controls and reports the result through
 * markAvailability.
 */
package com.galvitix.electroserver.installer;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.net.InetAddress;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

/**
 * Standalone window for trying out the IP and port availability check.
 */
public class GuiTester {

	private JTextField _portField;
	private JComboBox _ipCombo;
	
	public GuiTester() {
		
		String[] ips = InstallerHelper.getIps();
		
	  JFrame frame = new JFrame();
	  frame.setDefaultCloseOperation( JFrame.EXIT_ON_CLOSE );
	  
	  _ipCombo = new JComboBox(ips);
	  _ipCombo.setEditable(true);
	  ChangedIPListener ipListener = new ChangedIPListener();
	  _ipCombo.addItemListener( ipListener );
	  
	  // This is the same default port as the chat server port field in ServerSettingsScreen.
	  _portField = new JTextField("9875");
	  _portField.setInputVerifier( new PortNumberVerifier(this) );
	  
	  JPanel ipPanel = new JPanel();
	  ipPanel.setLayout( new GridLayout( 3,2 ) );
	  
	  TitledBorder title = BorderFactory.createTitledBorder( "IP Address" );
	  ipPanel.setBorder( title );
	  
	  ipPanel.add( new JLabel("IP Address: ") );
	  ipPanel.add( _ipCombo );
	  ipPanel.add( new JLabel("Port: ") );
	  ipPanel.add( _portField );
	  ipPanel.add( new JLabel("Port1a: ") );
	  ipPanel.add( new JLabel("Port1b: ") );
	 
	  frame.getContentPane().setLayout( new BorderLayout() );
	  frame.getContentPane().add( ipPanel, BorderLayout.CENTER );
	  
	  int frameWidth = 500;
	  int frameHeight = 300;
	  // pack, called after setSize, resizes the frame to the components' preferred sizes, so the
	  // 500 by 300 size does not stay in effect.
	  frame.setSize(frameWidth, frameHeight);
	  frame.pack();
	  frame.setVisible( true );
		
	}

	
  public static final int AVAILABLE = 0;
  public static final int UNAVAILABLE = 1;
	/**
	 * Any value other than AVAILABLE or UNAVAILABLE prints nothing.
	 */
	public void markAvailability( int availability ) {
		
		// Just prints the availability for now.
		switch( availability ) {
			case AVAILABLE:
			  System.out.println("available");
				break;
			case UNAVAILABLE:
				System.out.println("Unavailable");
				break;
		}
	}
	
	public boolean checkIpAndPort( InetAddress address, int port ) {
		return InstallerHelper.checkIpAndPort( address, port );
	}
	
	/**
	 * Any exception while reading the controls or during the check is reported as unavailable, for
	 * example a null selected item in an empty combo box.
	 */
	public void ipOrPortChanged() {
		try {
			String ipString = _ipCombo.getSelectedItem().toString();
			String portString = _portField.getText();
		  boolean available = InstallerHelper.checkIpAndPort( ipString, portString );
			if ( available ) 
			  markAvailability( AVAILABLE );
			else
			  markAvailability( UNAVAILABLE );
		} catch ( Exception e ) {
			markAvailability( UNAVAILABLE );
		}

	}

	public static void main( String[] args ) {
		new GuiTester();
	}


	class ChangedIPListener implements ItemListener {
  	public void itemStateChanged(ItemEvent evt) {
          // A selection change fires a DESELECTED event for the old item and a SELECTED event for
          // the new one. Acting only on SELECTED runs the check once per change.
          if ( evt.getStateChange() == ItemEvent.SELECTED ) {
		  	  ipOrPortChanged();
          }
      }
	}
	
  static class PortNumberVerifier extends javax.swing.InputVerifier {
  	
  	
      private final GuiTester guiTester;

      PortNumberVerifier( GuiTester guiTester )
      {
          this.guiTester = guiTester;
      }
  	
      /**
       * The verifier always returns true, so focus can leave the port field whatever it holds. Its
       * only effect is to run the check when focus leaves.
       */
      public boolean verify(JComponent input) {
      	guiTester.ipOrPortChanged();
      	return true;
      }
  }
	

	
}
