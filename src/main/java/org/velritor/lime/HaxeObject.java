package org.velritor.lime;

/**
* The Haxe object that the game hands in through setHaxeCB
*/
public interface HaxeObject extends org.velritor.nme.HaxeObject
{
}
