/*
 * Describes one method exposed under a map name, backed either by a named method with declared
 * parameter types or by a CallBlock; getParameterTypes turns the stored types into Java classes.
 */
package com.bellemex.wisper.classrepresentation;

import com.bellemex.wisper.base.RPCUtilities;

import java.util.Arrays;
import java.util.List;

public class WisperMethod 
{
	private String mapName;
	private String methodName;
	private CallBlock callBlock;
	private List<WisperParameterType> paramTypes;
	
	public WisperMethod(String mapName, String methodName, WisperParameterType ... paramTypes)
	{
		this.mapName = mapName;
		this.methodName = methodName;
		this.paramTypes = Arrays.asList(paramTypes);
	}
	
	/**
	 * Block-backed form: methodName and paramTypes stay null here.
	 */
	public WisperMethod(String mapName, CallBlock callBlock)
	{
		
		this.mapName = mapName;
		this.callBlock = callBlock;
	}
	
	public String getMethodName()
	{
		return this.methodName;
	}
	
	public CallBlock getCallBlock()
	{
		return this.callBlock;
	}
	
	public void setCallBlock(CallBlock callBlock)
	{
		this.callBlock = callBlock;
	}
	
	/**
	 * Builds a new Class array from paramTypes through RPCUtilities on each call.
	 */
	public Class[] getParameterTypes()
	{
		return RPCUtilities.convertRpcParameterTypeToClassType(this.paramTypes);
	}
	
	public String getMapName()
	{
		return mapName;
	}
}
