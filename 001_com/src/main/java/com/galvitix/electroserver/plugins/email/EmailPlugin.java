package com.galvitix.electroserver.plugins.email;

import com.galvitix.electroserver.plugins.AbstractPlugin;
import com.galvitix.electroserver.plugins.PluginException;

import java.util.Map;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * A plugin that sends email messages through an SMTP server using the JavaMail API.<br>
 */

public class EmailPlugin extends AbstractPlugin {

	////// The interface

	/** The name of the parameter for the email server host name for the ElectroServer plugin.<br> */
	public static final String SMTP_HOST  ="SmtpHost";
	/** The name of the parameter for the email server port for the ElectroServer plugin.<br> */
	public static final String SMTP_PORT  ="SmtpPort";
	/** The name of the parameter for the username for connecting to the mail server for the ElectroServer plugin.<br> */
	public static final String USERNAME  ="UserName";
	/** The name of the parameter for the password for connecting to the mail server for the ElectroServer plugin.<br> */
	public static final String PASSWORD  ="Password";
	/** The name of the parameter for the list of people who will get the email message (delimitated by commas) for the ElectroServer plugin.<br>*/
	public static final String TO  ="To";
	/** The name of the parameter for the list of people who will get the email message (delimitated by commas) carbon copied for the ElectroServer plugin.<br> */
	public static final String CC  ="CC";
	/** The name of the parameter for the list of people who will get the email message (delimitated by commas) blind carbon copied for the ElectroServer plugin.<br> */
	public static final String BCC  ="BCC";
	/** The name of the parameter for the email address to send the email from for the ElectroServer plugin.<br> */
	public static final String FROM  ="From";
	/** The name of the parameter for the subject line of the email message for the ElectroServer plugin.<br> */
	public static final String SUBJECT  ="Subject";
	/** The name of the parameter for the body of the email message for the ElectroServer plugin.<br> */
	public static final String BODY  ="Body";
	////// Non public members

	/** The hosts name.<br> */
	private String _host;
	/** The username used to log in to the mail server.<br> */
	private String _userName;
	/** The password used to log in to the mail server. */
	private String _password;
	/** The port number. */
	private String _port;
	/** The properties for the mail session: host and port. */
	private Properties _hostProperties;


	/**
	 * Reads the mail server settings from the plugin parameters.
	 * 
	 * @param parameters A map that contains the parameters of this plugin.
	 */
	public void pluginInit(Map parameters) throws PluginException {		
		_host = (String)parameters.get(SMTP_HOST);
		_port = (String)parameters.get(SMTP_PORT);
		_userName = (String)parameters.get(USERNAME);
		_password = (String)parameters.get(PASSWORD);		
		_hostProperties = new Properties();		
		// An unset host or port is left to the mail session's default
		if (_host != null) _hostProperties.put("mail.smtp.host",_host);
		if (_port != null) _hostProperties.put("mail.smtp.port",_port);
	}

	/**
	 * This method is called when the client makes a call to the plugin in the live system.
	 *
	 * @param parameters A map that contains the parameters of this call.
	 * 
	 * @exception PluginException If there is any problem with generating the email.
	 * The parameters for this call should have:
	 * To,CC,BCC,From,Subject,Body
	 */
	public void pluginRequest(Map parameters) throws PluginException {	
		String to			= (String)parameters.get(TO);
		String cc			= (String)parameters.get(CC);
		String bcc			= (String)parameters.get(BCC);
		String from			= (String)parameters.get(FROM);
		String subject		= (String)parameters.get(SUBJECT);
		String body			= (String)parameters.get(BODY);		
		Transport transport = null;
		try {
			// A new session is built for each request from the properties set at init. Without an
			// authenticator, credentials are given to connect instead.
			Session session = Session.getInstance(_hostProperties,null);
			MimeMessage message = new MimeMessage(session);			
			try{
				message.setFrom(new InternetAddress(from));
				this.addRecipients(message,Message.RecipientType.TO,to);
				this.addRecipients(message,Message.RecipientType.CC,cc);
				this.addRecipients(message,Message.RecipientType.BCC,bcc);
			} catch (AddressException e) {
				throw new PluginException ("Error attempting to assign sender and recipients to email: " + e.getMessage(), e);
			}
			message.setSubject(subject);
			message.setText(body);
			
			// Sending a mail message
			transport = session.getTransport("smtp");
			// The host is passed explicitly, and a null username and password are handed to
			// connect unchanged.
			transport.connect(_host, _userName, _password);
			// Sends to every TO, CC and BCC address added above.
			transport.sendMessage(message, message.getAllRecipients());

		} catch (NoSuchProviderException nspe) {
			throw new PluginException ("Caught NoSuchProviderException while trying to send email message: " + nspe.getMessage(), nspe);
		} catch (MessagingException me) {
			throw new PluginException ("Caught MessagingException while trying to send email message: " + me.getMessage(), me);

		} finally {
			// Close the transport connection
			try {
				// The transport is null when getTransport failed, and close failures are ignored
				// so they cannot replace the send exception.
				if (transport != null)
					transport.close();
			} catch (Exception e) {}
		}
	}	

	/**
	 * A call that is made when the server is shutdown.
	 * 
	 * @exception PluginException Is never thrown.
	 */
	public void pluginDestroy() throws PluginException {
	}
	
	/** 
	 * Adds each person in a comma-delimited list as a recipient of the given type.
	 */
	public void addRecipients(Message message, Message.RecipientType type, String delimitedPeople) throws AddressException, MessagingException{
		if (delimitedPeople!=null && delimitedPeople.length()>0){
			String[] people = delimitedPeople.split(",");
			for (int i=0;i<people.length;i++){
				String person = people[i].trim();
				message.addRecipient(type,new InternetAddress(person));
			}
		}
	}
}
