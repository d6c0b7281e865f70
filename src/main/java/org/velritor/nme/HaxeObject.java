package org.velritor.nme;

/**
* The Haxe object that the game hands in through setHaxeCB: each call runs its function of that name
*/
public interface HaxeObject
{
	public Object call(String function, Object[] args);

	public default Object call0(String function)
	{
		return call(function, new Object[]{});
	}

	public default Object call1(String function, Object arg0)
	{
		return call(function, new Object[]{ arg0 });
	}
}
