/*
 * Turns clicks in a recorded menu into bought potion effects. The clicked raw slot plus one is the
 * config slot key, and its Seconds, Amplifier, Permission, PotionType and Cost entries are read.
 * Cost is taken in XP levels before the menu closes. Closing any inventory drops it from
 * Main.invGui.
 */
package me.jalberia.xpeffects;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class Events implements Listener {

	Main main;

	public Events(Main plugin) {
		this.main = plugin;
	}

	/**
	 * Shorthand for reading a string at the given path from the plugin's current config.
	 */
	public String getConfigString(String s) {
		return main.getConfig().getString(s);
	}

	//Make a simple string to cut down on config sources.

	@EventHandler
	public void onClick(InventoryClickEvent e) {
		// Every click except a middle click inside a recorded menu is cancelled so items cannot be
		// moved; clicks elsewhere are ignored.
		if (main.invGui.contains(e.getInventory()) && (e.getClick() != ClickType.MIDDLE)) {
			e.setCancelled(true);
		} else {
			return;
		}

		if (e.getClick() != ClickType.RIGHT && e.getClick() != ClickType.LEFT) {
			return;
		}
		Player p = (Player) e.getWhoClicked();

		// Config slot keys start at one while raw slots start at zero, so raw slot 0 maps to key
		// 1.
		int clickedSlot = e.getRawSlot() + 1;
		if (!main.slotsInUse.contains(clickedSlot)) {
			return;
		}

			// The config gives seconds and potion effects take ticks at 20 per second, so Seconds
			// 30 becomes 600; Amplifier is one-based for the config, so 2 becomes 1, which is
			// level II.
			int seconds = 20 * (Integer.parseInt(getConfigString("Slots." + clickedSlot + ".Seconds")));
			int amplifier = (Integer.parseInt(getConfigString("Slots." + clickedSlot + ".Amplifier"))) - 1;

			if (!p.hasPermission(main.getConfig().getString("Slots." + clickedSlot + ".Permission"))) {
				p.sendMessage(ChatColor.translateAlternateColorCodes('&', getConfigString("Messages.noPermission")));
				return;
			}

			if (getConfigString("Slots." + clickedSlot) == null || getConfigString("Slots." + clickedSlot + ".PotionType")== null) {
				p.sendMessage(ChatColor.translateAlternateColorCodes('&', getConfigString("Messages.errorInConfig")));
				return;
			}

			// With 10 levels and Cost 4 the effect is applied and 6 levels remain; with 3 levels
			// the notEnoughLevels message is sent instead.
			if (p.getLevel() >= Integer.parseInt(getConfigString("Slots." + clickedSlot + ".Cost"))) {
				p.addPotionEffect(new PotionEffect(PotionEffectType.getByName(getConfigString("Slots." + clickedSlot + ".PotionType")), seconds, amplifier));

				p.setLevel(p.getLevel() - (Integer.parseInt(getConfigString("Slots." + clickedSlot + ".Cost"))));
				p.closeInventory();
				p.sendMessage(ChatColor.translateAlternateColorCodes('&', getConfigString("Slots." + clickedSlot + ".Message")));

			} else {
				p.sendMessage(ChatColor.translateAlternateColorCodes('&', getConfigString("Messages.notEnoughLevels")));
			}





}

	@EventHandler
	public void onClose(InventoryCloseEvent e) {
		// Keeps invGui to menus still open, since clicks are matched against this list.
		main.invGui.remove(e.getInventory());
	}

}
