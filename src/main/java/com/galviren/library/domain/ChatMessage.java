/*
 * One chat entry: left picks the side, comment is the text, and info holds optional photo-send
 * data, which is null with the two-argument constructor. chatPosition starts at 0 until it is set.
 */
package com.galviren.library.domain;

public class ChatMessage {
		
		private int chatPosition;
		
		public ChatMessage(boolean left, String comment) {
	    	super();
	    	this.left = left;
	    	this.comment = comment;	    	
	    	this.info = null;
	    }
		
		 public ChatMessage(boolean left, String comment, EnvioFotoInfo info) {
		    	super();
		    	this.left = left;
		    	this.comment = comment;	    	
		    	this.info = info;
		    }
		public boolean left;
	    public String comment;	  
	    public EnvioFotoInfo info;
	    public void setChatPosition(int value)
	    {
	        chatPosition = value;
	    }	

	    public int getChatPosition()
	    {
	        return chatPosition;
	    }
}
