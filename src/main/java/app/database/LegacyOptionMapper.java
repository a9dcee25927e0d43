/*
 * Only the Config.DoNotShowAgain value changes, with every occurrence replaced; other settings are
 * returned as given.
 */
package app.database;

// 把設定值中舊的選項名稱換成新的名稱
abstract class LegacyOptionMapper {
	
	public static String mapLegacyOption(String name, String value) {
		if ("Config.DoNotShowAgain".equals(name)) {
			if (value.contains("KitKat.PickerOption")) {
				value = value.replace("KitKat.PickerOption", "StorageHelper.CreateDocumentOption");
			}
		}
		return value;
	}
	
}
