/*
 * Copies a GMS message into a serializable snapshot for archiving. The constructor reads the
 * header values, every property and the body that matches the message's subclass, and stamps
 * recordTime with the local clock at capture. toString renders these fields for logging. If a
 * GXO_Exception is thrown partway, it is logged and the fields read before it stay set.
 */
package com.zenvotro.recorderServer;

import com.zenvotro.gxo.GMS_BytesMessage;
import com.zenvotro.gxo.GMS_Message;
import com.zenvotro.gxo.GMS_ObjectMessage;
import com.zenvotro.gxo.GMS_TextMessage;
import com.zenvotro.gxo.GXO_Exception;
import com.zenvotro.util.misc.LogManager;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Class used for "porting" GMS_Messages to messages that can be stored/archived.
 */

public class RecorderMessage implements Serializable {
	protected long bodyType;
	protected long msgType;
	protected long priority;
	protected String msgId;
	protected Hashtable properties;
	/**
	 * time is the sender's timestamp in milliseconds; recordTime is the moment this copy was made,
	 * which Recorder writes as the audio start for the first audio marker.
	 */
	protected long time, recordTime;
	protected String streamName;

	/**
	 * At most one of object, text and bytes is filled, chosen by the message's subclass; the
	 * others keep null.
	 */
	protected Object object = null;
	protected String text = null;
	protected byte [] bytes = null;

	/** 
	 * Constructor  
	 */
	public RecorderMessage() {
		properties = new Hashtable();
	}

	public RecorderMessage(String stream, GMS_Message msg) {

		try{
			this.streamName=stream;
			bodyType = msg.getBodyType();
			msgType = msg.getMessageType();
			msgId = msg.getID().toString();
			priority = msg.getPriority();
			time = msg.getTimeStamp().getTime();
			recordTime = System.currentTimeMillis();
			properties = new Hashtable();
			for (Enumeration prps=msg.getPropertyNames() ; prps.hasMoreElements() ; ){
				String propertyName=(String)prps.nextElement();
				properties.put(propertyName, msg.getProperty(propertyName));
			}
			/*
      putting a dummy object to avoid null pointer exception
      this doesn't affect the playback, as this object is not utilized any
      where
			 */

			if (msg instanceof GMS_TextMessage){
				text = ((GMS_TextMessage)msg).getText();
			}else if (msg instanceof GMS_ObjectMessage){
				object = ((GMS_ObjectMessage)msg).getObject();
				if (object == null)object = new Object();
			}else if (msg instanceof GMS_BytesMessage){
				bytes = ((GMS_BytesMessage)msg).getBytes();
			}

		}catch(GXO_Exception ge)
		{
			LogManager.err("RecorderMessage","failed parsing message" + ge);
		}
	}	

	public String toString() {
		String message;
		message="STREAM_NAME="+this.streamName;
		message+=" , BodyType="+this.bodyType;
		message+=" , Messagetype="+this.msgType;
		message+=" ' MessageId="+this.msgId;
		message+=" , Priority="+this.priority;
		message+=" , Time="+this.time;
		message+=" , RecordTime="+this.recordTime;
		message+=" , "+this.properties.toString();

		// Body codes 3, 1 and 4 select the object, text and bytes fields; any other code appends
		// no body.
		switch ((short)bodyType) {
		case 3:
			message+=" , Object=" + this.object.toString();
			break;
		case 4:
			// Appends the array reference, not its contents.
			message+=", Bytes=" + bytes;
			break;
		case 1:
			message+=" , Text=" + this.text;
			break;
		}
		return message;
	}

}
