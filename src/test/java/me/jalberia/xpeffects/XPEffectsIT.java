/*
 * Integration tests for a plugin jar, run on a mocked Bukkit server whose command map, plugin
 * manager, logger and inventories are real or stubbed in the class setup. Each test drives the
 * plugin the way the server would: it dispatches commands, fires inventory events through the
 * shared plugin manager, and then checks the mocked players with Mockito. All tests share one
 * plugin instance, its data folder and the captured log. JUnit runs them by name, so
 * startRegisters runs last; it disables and re-enables the plugin, so a later test would still
 * find it enabled.
 */
package me.jalberia.xpeffects;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.craftbukkit.v1_8_R3.inventory.CraftInventoryCustom;
import org.bukkit.craftbukkit.v1_8_R3.inventory.CraftItemFactory;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.inventory.InventoryType.SlotType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.SimplePluginManager;
import org.bukkit.plugin.java.JavaPluginLoader;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.mockito.ArgumentCaptor;

import net.minecraft.server.v1_8_R3.DispenserRegistry;

//Loads target/XPEffects.jar into the server's own plugin manager, from an empty plugins folder.
//The reload test runs after the click and menu tests, so that they see the config as a fresh install has it.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class XPEffectsIT {

	static Server server = mock(Server.class);
	static SimpleCommandMap commands = new SimpleCommandMap(server);
	static SimplePluginManager manager = new SimplePluginManager(server, commands);
	/**
	 * Collects the message of every record sent to the Minecraft logger, which the plugin's logger
	 * reaches through the mocked server.
	 */
	static List<String> log = new ArrayList<String>();
	static File folder;
	static Plugin plugin;

	@BeforeClass
	public static void start() throws Exception {
		DispenserRegistry.c();
		Logger logger = Logger.getLogger("Minecraft");
		logger.addHandler(new Handler() {
			public void publish(LogRecord r) { log.add(r.getMessage()); }
			public void flush() {}
			public void close() {}
		});
		when(server.getLogger()).thenReturn(logger);
		when(server.getPluginManager()).thenReturn(manager);
		// Looks up the command map, which the plugin manager fills from the jar's plugin.yml on
		// enable, so a command the plugin looks up resolves to the registered one.
		when(server.getPluginCommand(anyString())).thenAnswer(a -> commands.getCommand(a.getArgument(0)));
		when(server.getItemFactory()).thenReturn(CraftItemFactory.instance());
		// Builds a real custom inventory with the requested size and title but no holder, so the
		// menu keeps its items for the tests to read back.
		when(server.createInventory(any(), anyInt(), anyString())).thenAnswer(a -> new CraftInventoryCustom(null, a.<Integer>getArgument(1), a.<String>getArgument(2)));
		Bukkit.setServer(server);
		folder = Files.createTempDirectory("plugins").toFile();
		File jar = new File(folder, "XPEffects.jar");
		// Throws if the jar has not been built first, so the package step must run before these
		// tests.
		Files.copy(Paths.get("target/XPEffects.jar"), jar.toPath());
		manager.registerInterface(JavaPluginLoader.class);
		plugin = manager.loadPlugin(jar);
		manager.enablePlugin(plugin);
	}

	/**
	 * The mock answers every permission check the same way, and its level stays fixed, because
	 * setLevel on a mock does not change getLevel.
	 */
	static Player player(boolean permitted, int level) {
		Player p = mock(Player.class);
		when(p.hasPermission(anyString())).thenReturn(permitted);
		when(p.getLevel()).thenReturn(level);
		return p;
	}

	/**
	 * verify defaults to exactly one call, so this fails if the same mock opens a menu twice; each
	 * click or open needs a fresh player.
	 */
	static Inventory open(Player p) {
		commands.dispatch(p, "xpeffects");
		ArgumentCaptor<Inventory> menu = ArgumentCaptor.forClass(Inventory.class);
		verify(p).openInventory(menu.capture());
		return menu.getValue();
	}

	/**
	 * Only enough of a view for the listener: the top inventory is the given menu, and the bottom
	 * inventory is null.
	 */
	static InventoryView view(final Player p, final Inventory menu) {
		return new InventoryView() {
			public Inventory getTopInventory() { return menu; }
			public Inventory getBottomInventory() { return null; }
			public HumanEntity getPlayer() { return p; }
			public InventoryType getType() { return InventoryType.CHEST; }
		};
	}

	/**
	 * Opens a new menu for this player, then sends a left pickup click at the raw slot through the
	 * manager, so every registered listener runs. The event is returned so the caller can check
	 * whether it was cancelled.
	 */
	static InventoryClickEvent click(Player p, int rawSlot) {
		InventoryClickEvent e = new InventoryClickEvent(view(p, open(p)), SlotType.CONTAINER, rawSlot, ClickType.LEFT, InventoryAction.PICKUP_ALL);
		manager.callEvent(e);
		return e;
	}

	@Test
	public void startRegistersCommandAndListenerAndWritesConfig() {
		// Compares class names instead of class literals, since these classes come from the jar's
		// own class loader.
		assertEquals("me.jalberia.xpeffects.Commands", ((PluginCommand) commands.getCommand("xpeffects")).getExecutor().getClass().getName());
		assertEquals("me.jalberia.xpeffects.Events", InventoryClickEvent.getHandlerList().getRegisteredListeners()[0].getListener().getClass().getName());
		assertTrue(new File(folder, "XPEffects/config.yml").isFile());
		assertTrue(log.contains("[XPEffects] XPEffects is now enabled!"));
		// Re-enabling afterwards leaves the shared plugin as the other tests expect it.
		manager.disablePlugin(plugin);
		assertTrue(log.contains("[XPEffects] XPEffects is now disabled!"));
		manager.enablePlugin(plugin);
	}

	@Test
	public void menuShowsSlotsByPermissionWithLogoAndFiller() throws Exception {
		Player p = player(true, 0);
		Inventory menu = open(p);
		assertEquals(27, menu.getSize());
		assertEquals(ChatColor.BLUE + "XP Effects", menu.getTitle());
		ItemMeta speed = menu.getItem(10).getItemMeta();
		assertEquals(Material.POTION, menu.getItem(10).getType());
		assertEquals(8194, menu.getItem(10).getDurability());
		assertEquals(ChatColor.AQUA + "Speed II", speed.getDisplayName());
		assertEquals(Arrays.asList(ChatColor.GRAY + "60 seconds for 5 levels"), speed.getLore());
		assertTrue(speed.hasItemFlag(ItemFlag.HIDE_POTION_EFFECTS));
		assertEquals(ChatColor.RED + "Locked", open(player(false, 0)).getItem(10).getItemMeta().getDisplayName());
		assertEquals(Material.REDSTONE_TORCH_ON, menu.getItem(22).getType());
		assertEquals(Material.STAINED_GLASS_PANE, menu.getItem(0).getType());
		assertEquals(7, menu.getItem(0).getDurability());
		// The filler must take every slot that has no effect or logo, so no slot comes back null.
		assertFalse(Arrays.asList(menu.getContents()).contains(null));
		//menus opened again and again list each slot once, and are not kept once closed
		assertEquals(1, Collections.frequency((List<?>) plugin.getClass().getField("slotsInUse").get(plugin), 11));
		manager.callEvent(new InventoryCloseEvent(view(p, menu)));
		assertFalse(((List<?>) plugin.getClass().getField("invGui").get(plugin)).contains(menu));
	}

	@Test
	public void clickBuysTheSlotsEffect() {
		Player p = player(true, 7);
		assertTrue(click(p, 10).isCancelled());
		// 60 * 20 = 1200 ticks makes 60 seconds, and amplifier 1 gives level II.
		verify(p).addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 60 * 20, 1));
		// The player starts at level 7 and the slot costs 5, so 7 - 5 = 2.
		verify(p).setLevel(2);
		verify(p).closeInventory();
		verify(p).sendMessage(ChatColor.GREEN + "You bought Speed II for 60 seconds.");
	}

	@Test
	public void clickRefusesWithoutLevelsPermissionOrConfigAndOutsideTheMenu() {
		// The cost is 5, so poor (level 4) falls short; locked has the levels but no permission;
		// broken and own have both.
		Player poor = player(true, 4), locked = player(false, 50), broken = player(true, 50), own = player(true, 50);
		click(poor, 10);
		verify(poor).sendMessage(ChatColor.RED + "You do not have enough levels.");
		click(locked, 10);
		verify(locked).sendMessage(ChatColor.RED + "You do not have permission to do that.");
		// Copies Slots.11, which the menu shows at index 10, into Slots.5 and drops its
		// PotionType. By the same offset, Slots.5 appears at raw slot 4.
		plugin.getConfig().createSection("Slots.5", plugin.getConfig().getConfigurationSection("Slots.11").getValues(false)).set("PotionType", null);
		click(broken, 4);
		// Removed only after the click, because click builds its menu from the config at that
		// moment; later tests then see only the installed slots.
		plugin.getConfig().set("Slots.5", null);
		verify(broken).sendMessage(ChatColor.RED + "This effect has an error in the config.");
		click(own, 28); //the first row of the player's own inventory, below the menu
		for (Player p : Arrays.asList(poor, locked, broken, own)) {
			verify(p, never()).addPotionEffect(any());
			verify(p, never()).setLevel(anyInt());
		}
	}

	@Test
	public void reloadNeedsPermissionAndLoadsTheEditedConfig() throws Exception {
		File config = new File(folder, "XPEffects/config.yml");
		// Changes the reload message only on disk, so the new text appears only if the reload
		// reads the file again.
		Files.write(config.toPath(), new String(Files.readAllBytes(config.toPath()), "UTF-8").replace("has been reloaded", "was read again").getBytes("UTF-8"));
		Player p = player(false, 0), admin = player(true, 0);
		commands.dispatch(p, "xpeffects reload");
		verify(p).sendMessage(ChatColor.RED + "You do not have permission to do that.");
		commands.dispatch(admin, "xpeffects reload");
		verify(admin).sendMessage(ChatColor.GREEN + "XPEffects was read again.");
	}

}
