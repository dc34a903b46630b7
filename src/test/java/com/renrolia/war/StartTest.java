package com.renrolia.war;

import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest
{
	@Test
	public void splashLeadsToSoundPrompt() throws Exception
	{
		Game.start();
		Game.waitUntil(() -> MainCanvas.sceneId == 2 || MainCanvas.sceneId == 3, 8000);
		System.out.println("scene=" + MainCanvas.sceneId + " pointer=" + MainCanvas.hasPointerEvents + " lang=" + Assets.language + " locale=" + System.getProperty("microedition.locale"));
		Game.key(Game.FIRE);
		Game.waitScene(3);
		System.out.println("sound " + SessionManager.enabled);
		Game.key(Game.UP);
		Game.key(Game.FIRE);
		Game.waitScene(4);
		System.out.println("sound " + SessionManager.enabled);
		Game.waitScene(5);
	}
}
