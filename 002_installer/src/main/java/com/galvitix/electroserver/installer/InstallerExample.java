package com.galvitix.electroserver.installer;

import com.install4j.api.CustomScreen;
import com.install4j.api.InstallerWizardContext;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFrame;

/**
 * Does the installer host's part: shows the two screens in turn in a window with a Next button,
 * then runs the install action on the installation folder given on the command line.
 */
public class InstallerExample implements InstallerWizardContext {

	private File _installationDirectory;
	/**
	 * The screens are shown in this order; _current is the index of the one showing.
	 */
	private CustomScreen[] _screens = { new AdministratorSettingsScreen(), new ServerSettingsScreen() };
	private int _current = 0;
	private JFrame _frame = new JFrame();

	public InstallerExample( File installationDirectory ) {
		_installationDirectory = installationDirectory;
		JButton nextButton = new JButton("Next");
		nextButton.addActionListener( new ActionListener() {
			public void actionPerformed( ActionEvent e ) {
				next();
			}
		});
		_frame.getContentPane().add( nextButton, BorderLayout.SOUTH );
		_frame.addWindowListener( new WindowAdapter() {
			public void windowClosing( WindowEvent e ) {
				finish( false );
			}
		});
		show( _screens[0] );
		_frame.setVisible( true );
	}

	private void show( CustomScreen screen ) {
		// Screens only move forward, so the one to remove is the previous one. On the first show
		// _current is 0 and there is nothing to remove.
		if ( _current > 0 ) {
			_frame.getContentPane().remove( _screens[_current - 1] );
		}
		_frame.setTitle( screen.getTitle() );
		_frame.getContentPane().add( screen, BorderLayout.CENTER );
		_frame.pack();
	}

	private void next() {
		// A screen whose next() returns false stays on show.
		if ( !_screens[_current].next() ) {
			return;
		}
		_current++;
		if ( _current < _screens.length ) {
			show( _screens[_current] );
			return;
		}
		// After the last screen, the window is closed before the install action runs.
		_frame.dispose();
		boolean installed = false;
		try {
			// An exception from the action counts as a failed install.
			installed = new ElectroServerInstallAction().performAction( this, null );
		} catch ( Exception e ) {
		}
		finish( installed );
	}

	/**
	 * A cancelled install, a closed window or an exception from the action ends as a failed install.
	 */
	private void finish( boolean installed ) {
		System.out.println( installed ? "Installed into " + _installationDirectory : "The installation failed" );
		// Exits with status 0 on success and 1 on failure.
		System.exit( installed ? 0 : 1 );
	}

	public File getInstallationDirectory() {
		return _installationDirectory;
	}

	/**
	 * Returns the first screen that is an instance of the class, or null if none is.
	 */
	public CustomScreen getCustomScreenOfClass( Class screenClass ) {
		for ( int i = 0 ; i < _screens.length ; i++ ) {
			if ( screenClass.isInstance( _screens[i] ) ) {
				return _screens[i];
			}
		}
		return null;
	}

	public static void main( String[] args ) {
		// The installation folder is required as the first argument.
		new InstallerExample( new File( args[0] ) );
	}
}
