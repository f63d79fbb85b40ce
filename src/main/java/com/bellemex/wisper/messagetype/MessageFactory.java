package com.bellemex.wisper.messagetype;

import com.bellemex.wisper.messagetype.error.RPCErrorMessage;

import org.json.JSONObject;

import lombok.SneakyThrows;

public class MessageFactory 
{
	/**
	 * Create message method designed to return different messageType of objects depending
	 * on the composition of the underlying json object.
	 * <br /><br />
	 * The types of objects this factory can produce are:
	 * <ul>
	 * <li> Requests </li>
	 * <li> Notifications </li>
	 * <li> Error messages </li>
	 * <li> Responses </li>
	 * </ul>
	 * @param json as a JSONObject
	 * @return AbstractMessage
	 */
	@SneakyThrows
	public AbstractMessage createMessage(JSONObject json)
	{
		AbstractMessage messageObject;
		// A null or unrecognised json gives UNKNOWN, which reaches the default branch and returns
		// null.
		RPCMessageType type = determineMessageType(json);
		switch (type)
		{
			case REQUEST:
				messageObject = new Request(json);
			    break;
			case RESPONSE:
				messageObject = new Response(json);
				break;
			case NOTIFICATION:
				messageObject = new Notification(json);
				break;
			case ERROR:
				messageObject =  new RPCErrorMessage(json);
				break;
			default:
				messageObject = null;
				break;
		}
		return messageObject;
	}

	public RPCMessageType determineMessageType(JSONObject jsonMessage)
	{
		RPCMessageType result = RPCMessageType.UNKNOWN;

		if (jsonMessage == null) return result;

		//check for REQUEST or NOTIFICATION
		if (jsonMessage.has("method") && jsonMessage.has("params"))
		{
			// Only the presence of id is tested, not its value.
			if (jsonMessage.has("id"))
			{
				result = RPCMessageType.REQUEST;
			} else
			{
				result = RPCMessageType.NOTIFICATION;
			}
		//check for RESPONSE
		} else if (jsonMessage.has("result") && jsonMessage.has("id"))
		{
			result = RPCMessageType.RESPONSE;
		//check for ERROR
		} else if (jsonMessage.has("error"))
		{
			result = RPCMessageType.ERROR;
		}

		return result;
	}
	 
	public RPCMessageType determineMessageType(AbstractMessage message)
	{
		return message == null ? RPCMessageType.UNKNOWN : message.type();
	}

}
