/*
 * Checks the main menu, the memory screen and the help screen of a MIDlet started once for the
 * class. Tests run in name order, so the test that presses the exit key runs last: after it the
 * emulator holds no MIDlet context for the other tests to use.
 */
package com.jalrino.click;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import unnamed.ProgramListScreen;
import unnamed.ProgramMenu;

/** Start and exit (last), memory, help. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

    @BeforeClass
    public static void startMidlet() throws Exception {
        Phone.start();
    }

    @Test
    public void startShowsMainMenuAndRightSoftKeyExits() throws Exception {
        assertTrue(Phone.screen() instanceof ProgramMenu);
        assertEquals("Click", Phone.title());
        assertNotNull("header", Phone.screen().overlay);
        assertEquals("Сейчас\nВыбранное\nНастройки\nУдалить\nПамять\nПомощь\nЗагрузить программу\n",
                Phone.text());
        assertEquals("Выход", Phone.footer());

        // On the main menu the right soft key reads Выход and ends the MIDlet.
        Phone.right();
        assertNull(MIDletBridge.getMIDletContext(Click.midlet));
    }

    @Test
    public void memoryShowsByteCounts() throws Exception {
        Phone.choose(Click.midlet.display.mainMenu.memoryIndex);
        assertTrue(Phone.screen() instanceof ProgramListScreen);
        assertEquals("Память", Phone.title());
        String text = Phone.text();
        // The test expects no stored channel list at this point, hence 0 bytes.
        assertTrue(text, text.startsWith("Занято списком каналов:\n0 байт\n"));
        // (?s) lets .* span lines; the settings size and the free space must each be a positive
        // count.
        assertTrue(text, text.matches("(?s).*Занято настройками:\n[1-9][0-9]* байт\nСвободно:\n[1-9][0-9]* байт\n"));
        Phone.right();
        assertTrue(Phone.screen() instanceof ProgramMenu);
    }

    @Test
    public void helpShowsJadAndProgramId() throws Exception {
        Phone.choose(Click.midlet.display.mainMenu.helpIndex);
        assertEquals("Помощь", Phone.title());
        String text = Phone.text();
        assertTrue(text, text.startsWith("Click версия 1.0.0 beta\n"));
        assertTrue(text, text.endsWith("Идентификатор программы: 100001\n"));
        Phone.right();
    }
}
