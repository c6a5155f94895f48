/*
 * Handles the xpeffects command by opening the effects menu or reloading the config, replying with
 * messages read from the config. Each menu it opens is recorded in Main.invGui, which Events
 * checks to recognise menu clicks.
 */
package me.jalberia.xpeffects;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

public class Commands implements CommandExecutor {

	Main main;

	public Commands(Main plugin) {
		this.main = plugin;
	}

	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
		Player player = (Player) sender;
		if (cmd.getLabel().equalsIgnoreCase("xpeffects")) {
			if (args.length == 0) {
				// A fresh inventory on every call, sized and titled from Main's fields, so each
				// menu reflects the caller's own permissions.
				Inventory inv = Bukkit.createInventory(null, main.size, main.name);
				main.buildInventory(player, inv);
				// buildInventory also registers the inventory, so this check only keeps the list
				// free of duplicates.
				if (!main.invGui.contains(inv)) {
					main.invGui.add(inv);
				}
				player.updateInventory();
				return true;
			} else if (args.length == 1 && args[0].equalsIgnoreCase("reload") && player.hasPermission("xpeffects.reload")) {
				main.saveDefaultConfig();
				main.reloadConfig();
				player.sendMessage(ChatColor.translateAlternateColorCodes('&', main.getConfig().getString("Messages.reload")));
			} else {
				player.sendMessage(ChatColor.translateAlternateColorCodes('&', main.getConfig().getString("Messages.noPermission")));
			}
			return true;
		}
		return true;
	}

}
