/*
 * Console client for the admin listener: it takes the port from a single argument or prompts for
 * it, then connects to the loopback address on that port. It then loops: it shows the server's
 * menu, reads a command and credentials, sends them as one CR-LF line and prints the reply. Server
 * output is read line by line up to the x-x-x marker, so each displayResponse call takes one
 * block. The loop ends after quit or shutdown, and then the streams and socket are closed.
 */
package com.galvitix.electroserver;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;

public class CommandLineAdmin {

	public static final int OK = 0;
	public static final int INVALID_LOGIN = 1;
	public static final int INVALID_COMMAND = 2;

	private int _portNumber;
	private BufferedReader _consoleInput = new BufferedReader(new InputStreamReader(System.in));
	
	public CommandLineAdmin(String[] args) throws Exception{
		String portNumberString = null;
		if (args.length != 1){
			System.out.println("ElectroServer Command Line Admin");
			System.out.println("A port number is required to connect to the server.");
			portNumberString = getField("port number",_consoleInput);
		}else{
			portNumberString = args[0];
		}
		_portNumber = -1;
		try{
			_portNumber = Integer.parseInt(portNumberString);
		}catch(NumberFormatException f){
			System.out.println("The port number MUST be an integer!");
			System.out.print("\nPress enter to exit...");
			_consoleInput.readLine();
			// A non-numeric port ends the program with status -1 once the user presses enter.
			System.exit(-1);
		}
		clearScreen();
		startAdmin();
	}
	
	public Socket connect() throws Exception{
		return new Socket("127.0.0.1",_portNumber);
	}
	
	public void startAdmin() throws Exception{
		System.out.println("Attempting to connect to ElectroServer.");
		Socket socket = null;
		try{
			socket = connect();
		}catch(Exception e){
			System.out.println("Unable to connect to ElectroServer!");
			e.printStackTrace();
			System.exit(-1);
		}
		BufferedWriter socketOutput = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
		BufferedReader socketInput = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		
		String command;
		do
		{
			String userName = null;
			String password = null;
			command = null;
			clearScreen();
			// Reads the menu block the server sends on connect and again after each command; after
			// a failed login, the error is read below and the menu that follows it is read here.
			displayResponse(socketInput);
			System.out.println("");
			command = getField("command",_consoleInput);
			
			// Quit asks for no credentials; placeholders are sent instead, because the server
			// needs three words.
			if ( !command.equals("quit") )
			{
				userName = getField("username",_consoleInput);
				password = getField("password",_consoleInput);
			}
			System.out.println("");
			executeCommand(socketOutput,command,userName,password);
			displayResponse(socketInput);
			System.out.print("\nPress enter to continue...");
			_consoleInput.readLine();
		}
		while( !command.equals("quit") && !command.equals("shutdown") );
		
		socketOutput.close();
		socketInput.close();
		socket.close();
	}

	public void executeCommand(BufferedWriter socketOutput, String command, String username, String password) throws Exception{
		if ( username != null && password != null ){
			socketOutput.write(command+" "+username+" "+password+"\r"+"\n");
		}else{
			// Sends "a b" as placeholder credentials, for example "quit a b".
			socketOutput.write(command+" "+"a b\r\n");
		}
		socketOutput.flush();
	}

	public String getField(String fieldName,BufferedReader consoleInput) throws Exception{
		String value = null;
		while(true){
			System.out.print("Enter "+fieldName+": ");
			value = consoleInput.readLine();
			// At the end of input there is nothing more to ask for, so the program ends.
			if (value == null){
				throw new EOFException("The console input has ended");
			}
			// An empty line is rejected and the prompt repeats.
			if (value.length() == 0){
				System.out.println("Invalid "+fieldName+", please enter it again...");   
				System.out.println("");
			}else break;
		}
		return value;
	}
	
	public void displayResponse(BufferedReader input) throws Exception{
		String line = null;
		while((line = input.readLine()) != null){
			// The marker itself is not printed, and end of stream also stops the loop.
			if (line.equals("x-x-x")) break;
			System.out.println(line);
		}
	}
	
	public void clearScreen(){
		for (int i=0; i<25; i++){
			System.out.println("");
		}
	}
	
	public static void main(String[] args) throws Exception{
		new CommandLineAdmin(args);
	}
}
