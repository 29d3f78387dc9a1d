/*
 * Checks that each loader gives null for a missing resource and that loadImageSet changes no slot
 * then. With "logo" it fills index 3 but leaves index 4 null and the preset index 5 as it was, and
 * gameSpeed stays unchanged throughout.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class LoaderTest extends PhoneTest
{
	@Test
	public void missingResourcesGiveNullTablesAndLeaveImageSlotsAsTheyWere()
	{
		assertNull(game.loadStrings("nothing"));
		assertNull(game.loadByteTable("nothing"));
		assertNull(game.loadIntTable("nothing"));
		Image kept = Image.createImage(2, 2);
		Image[] slots = {kept, null, null};
		int speed = game.gameSpeed;
		game.loadImageSet(slots, "nothing", 0, 2, 0);
		assertSame(kept, slots[0]);
		assertNull(slots[1]);
		assertEquals(speed, game.gameSpeed);
		Image[] pack = new Image[6];
		pack[5] = kept;
		game.loadImageSet(pack, "logo", 0, 5, 0);
		assertNotNull(pack[3]);
		assertNull(pack[4]);
		assertSame(kept, pack[5]);
		assertEquals(speed, game.gameSpeed);
	}
}
