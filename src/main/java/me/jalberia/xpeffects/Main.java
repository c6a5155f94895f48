/*
 * Plugin entry point that wires up the command executor and click listener, loads the config and
 * builds the effect menus. Each menu is filled from the Slots section of the config: a slot the
 * player may use shows its configured item, otherwise the no-permission item. A credit item then
 * goes in the middle of the last row, and empty slots get the optional filler item. invGui and
 * slotsInUse are shared with Commands and Events: the first marks inventories whose clicks count
 * as menu clicks, the second the one-based slot keys that can be bought.
 */
package me.jalberia.xpeffects;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

public class Main extends JavaPlugin  {

	Commands cmd = new Commands(this);
	public Inventory inv;
	/**
	 * Menus currently open; Commands and buildInventory add to it, Events removes on close.
	 */
	public List<Inventory> invGui = new ArrayList<Inventory>();
	/**
	 * One-based slot keys from the Slots section, filled at enable and added to by buildInventory;
	 * Events ignores clicks whose key is not listed.
	 */
	public List<Integer> slotsInUse = new ArrayList<Integer>();
	/**
	 * Field initializers run when the plugin object is constructed, before onEnable saves and
	 * reloads the config, and a later reload does not change size or name.
	 */
	public int size = getConfig().getInt("Inventory-Size");
	public String name = ChatColor.translateAlternateColorCodes('&', getConfig().getString("Inventory-Name"));
	Events pe = new Events(this);


	public void onEnable() {
		inv = Bukkit.createInventory(null, size, name);
		getLogger().info("XPEffects is now enabled!");
		getCommand("xpeffects").setExecutor(cmd);
		getServer().getPluginManager().registerEvents(pe, this);
		// Writes the bundled config only when none exists, then reloads it from disk so the slot
		// keys below come from the current file.
		saveDefaultConfig();
		reloadConfig();
		addSlotsInUse(slotsInUse);
	}


	public void onDisable() {
		getLogger().info("XPEffects is now disabled!");
		invGui.clear();
		slotsInUse.clear();
		inv.clear();
	}

	//Track all of the slots that are in the config.
	public void addSlotsInUse(List<Integer> l) {
		// getKeys(false) returns only direct children of Slots, and each must be an integer string
		// or parseInt throws NumberFormatException.
		for (String slot : getConfig().getConfigurationSection("Slots").getKeys(false)) {
			l.add(Integer.parseInt(slot));
		}
	}
	@SuppressWarnings("deprecation")

	//Create the item specified in the config file
	public void createNoPermItem(Inventory inv, int slot) {
		// ItemID is a numeric material id with an optional data value after a colon, so "5:2"
		// gives id 5 with durability 2.
		String[] parts = getConfig().getString("noPermissionItem.ItemID").split(":");
		ItemStack i = new ItemStack(Material.getMaterial(Integer.parseInt(parts[0])));
		if (parts.length >= 2) {
			i.setDurability(Short.parseShort(parts[1]));
		}
		ItemMeta im = i.getItemMeta();
		String itemName = ChatColor.translateAlternateColorCodes('&', getConfig().getString("noPermissionItem.ItemName"));
		im.setDisplayName(itemName);
		List<String> lore = new ArrayList<String>();
		for (String s : getConfig().getStringList("noPermissionItem.ItemLore")) {
			lore.add(ChatColor.translateAlternateColorCodes('&', s));
		}
		im.setLore(lore);
		i.setItemMeta(im);
		inv.setItem(slot, i);

	}


	@SuppressWarnings("deprecation")

	//Create the filler item if its enabled in the config.
	public void fillerItem(Inventory inv, int slot) {

		// Any value other than true, ignoring case, leaves the slot empty.
		if (!getConfig().getString("fillerItem.enabled").equalsIgnoreCase("true")) {
			return;
		}

		String[] parts = getConfig().getString("fillerItem.ItemID").split(":");
		if (parts.length < 0) {

		}
		ItemStack i = new ItemStack(Material.getMaterial(Integer.parseInt(parts[0])));
		if (parts.length >= 2) {
			i.setDurability(Short.parseShort(parts[1]));
		}
		ItemMeta im = i.getItemMeta();
		String itemName = ChatColor.translateAlternateColorCodes('&', getConfig().getString("fillerItem.ItemName"));
		im.setDisplayName(itemName);
		List<String> lore = new ArrayList<String>();
		for (String s : getConfig().getStringList("fillerItem.ItemLore")) {
			lore.add(ChatColor.translateAlternateColorCodes('&', s));
		}
		im.setLore(lore);
		i.setItemMeta(im);
		inv.setItem(slot, i);
	}


	@SuppressWarnings("deprecation")

	//Add all items from config and/or fill with filler items.
	public void buildInventory(Player p , Inventory inv) {

		//get the slots and add them to inventory
		for (String slot : getConfig().getConfigurationSection("Slots").getKeys(false)) {
			// Each slot has its own permission node; without it the slot shows the shared
			// no-permission item.
			if (p.hasPermission(getConfig().getString("Slots." + slot + ".Permission"))) {
				// Adding only missing keys lets slots added by a reload become buyable without
				// duplicating existing ones.
				if (!slotsInUse.contains(Integer.parseInt(slot))) {
					slotsInUse.add(Integer.parseInt(slot));
				}
				String[] parts = getConfig().getString("Slots." + slot + ".ItemID").split(":");
				ItemStack item = new ItemStack(Material.getMaterial(Integer.parseInt(parts[0])));
				if (parts.length >= 2) {
					item.setDurability(Short.parseShort(parts[1]));
				}

				ItemMeta im = item.getItemMeta();
				String itemName = ChatColor.translateAlternateColorCodes('&', getConfig().getString("Slots." + slot + ".ItemName"));
				im.setDisplayName(itemName);

				List<String> lore = new ArrayList<String>();
				for (String s : getConfig().getStringList("Slots." + slot + ".ItemLore")) {
					lore.add(ChatColor.translateAlternateColorCodes('&', s));
				}
				im.setLore(lore);

				// true in any case hides the potion effect lines on the item's tooltip.
				if (getConfig().getString("Slots." + slot + ".HideEffects").equalsIgnoreCase("true")) {
					im.addItemFlags(ItemFlag.HIDE_POTION_EFFECTS);
				}

				item.setItemMeta(im);

				// Turns the one-based key back into a zero-based index, the inverse of the mapping
				// in Events.onClick.
				int slotNum = Integer.parseInt(slot) - 1;

				inv.setItem(slotNum, item);



			} else {
				int slotNum = Integer.parseInt(slot) - 1;

				createNoPermItem(inv, slotNum);
			}
		}




		//filler items / logo

		ItemStack i = new ItemStack(Material.REDSTONE_TORCH_ON);
		ItemMeta im = i.getItemMeta();
		im.setDisplayName(ChatColor.GRAY + "Developed by " + ChatColor.BLUE + "ExampleDev");
		im.setLore(Arrays.asList("", ChatColor.BLUE + "Spigot: " + ChatColor.GRAY + "links.example/spigot", ChatColor.BLUE + "MCM: " + ChatColor.GRAY + "links.example/mcm",
				ChatColor.BLUE + "Bukkit: " + ChatColor.GRAY + "links.example/bukkit"));
		i.addUnsafeEnchantment(Enchantment.DURABILITY, 1);
		im.addItemFlags(ItemFlag.HIDE_ENCHANTS);
		i.setItemMeta(im);



		// The credit item sits in the middle of the last row, index size minus 5 (for 27, index
		// 22), then each still-empty slot gets the filler item; sizes other than these six
		// multiples of nine get neither.
		if (size == 9) {
			inv.setItem(8, i);
			for (int x = 0; x <= 8; x++) {
				if (inv.getItem(x) == null) {
					fillerItem(inv,x);
				}
			}
		}

		if (size == 18) {
			inv.setItem(13, i);
			for (int x = 0; x <= 17; x++) {
				if (inv.getItem(x) == null) {
					fillerItem(inv,x);
				}
			}
		}

		if (size == 27) {
			inv.setItem(22, i);
			for (int x = 0; x <= 26; x++) {
				if (inv.getItem(x) == null) {
					fillerItem(inv,x);
				}
			}
		}

		if (size == 36) {
			inv.setItem(31, i);
			for (int x = 0; x <= 35; x++) {
				if (inv.getItem(x) == null) {
					fillerItem(inv,x);
				}
			}
		}

		if (size == 45) {
			inv.setItem(40, i);
			for (int x = 0; x <= 44; x++) {
				if (inv.getItem(x) == null) {
					fillerItem(inv,x);
				}
			}
		}

		if (size == 54) {
			inv.setItem(49, i);
			for (int x = 0; x <= 53; x++) {
				if (inv.getItem(x) == null) {
					fillerItem(inv,x);
				}
			}
		}


		// Registering here too means any caller of buildInventory gets its clicks handled by
		// Events.
		if (!invGui.contains(inv)) {
			invGui.add(inv);
		}
		p.openInventory(inv);
	}

}
