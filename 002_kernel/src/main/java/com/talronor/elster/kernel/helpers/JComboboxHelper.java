package com.talronor.elster.kernel.helpers;

import com.talronor.util.core.combobox.ValueDescriptionItem;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

public class JComboboxHelper {

    private JComboboxHelper() {

    }

    /**
     * Values are month counts as strings, matching what deleteOldBackupFiles parses. "0" means
     * never delete.
     */
    public synchronized static ValueDescriptionItem[] getEntries4MaxFileAgeOfBackupFiles() {
        ValueDescriptionItem entries[] = new ValueDescriptionItem[4];
        int entry = 0;
        entries[entry++] = new ValueDescriptionItem("0", "nie");
        entries[entry++] = new ValueDescriptionItem("6", "nach 6 Monaten");
        entries[entry++] = new ValueDescriptionItem("12", "nach 12 Monaten");
        entries[entry++] = new ValueDescriptionItem("18", "nach 18 Monaten");

        return entries;
    }

    public synchronized static ValueDescriptionItem[] getEntries4CertificateType() {
        ValueDescriptionItem entries[] = new ValueDescriptionItem[4];
        int entry = 0;
        entries[entry++] = new ValueDescriptionItem("0", "ohne");
        entries[entry++] = new ValueDescriptionItem("1", "Computer");
        entries[entry++] = new ValueDescriptionItem("2", "Sicherheitsstick");
        entries[entry++] = new ValueDescriptionItem("3", "Signaturkarte");

        return entries;
    }

    /**
     * @param liste String|Anzeigename|Wert|Anzeigename...
     */
    public synchronized static DefaultComboBoxModel<?> buildFromEricBufferList(String liste) {
        ValueDescriptionItem comboEntries[] = new ValueDescriptionItem[0];
        // Each two consecutive segments become one entry, e.g. "1|A|2|B" gives two entries. Fewer
        // than two segments gives an empty model. Trailing empty segments are kept, so "1|A|2|"
        // gives an entry with an empty name; a last value without a name is left out.
        String bufferEntries[] = liste.split("\\|", -1);

        if (bufferEntries.length > 1) {
            // ab 2 Einträge
            comboEntries = new ValueDescriptionItem[bufferEntries.length / 2];
            for (int i = 0; i + 1 < bufferEntries.length; i += 2) {
                comboEntries[i / 2] = new ValueDescriptionItem(bufferEntries[i], bufferEntries[i + 1]);
            }
        }

        return new DefaultComboBoxModel<>(comboEntries);
    }

    /**
     * Compares the entry value ignoring case and selects the first match. Without a match the
     * selection stays unchanged. All items must be ValueDescriptionItem.
     */
    public synchronized static void setJComboboxValue(JComboBox<?> combobox, String value) {
        for (int i = 0; i < combobox.getItemCount(); i++) {
            ValueDescriptionItem entry = (ValueDescriptionItem) combobox.getItemAt(i);
            if (value.equalsIgnoreCase(entry.getValue())) {
                combobox.setSelectedItem(entry);
                break;
            }
        }
    }

    public synchronized static String getJComboboxValue(JComboBox<?> combobox) {
        // The selected item must be a ValueDescriptionItem.
        return ((ValueDescriptionItem) combobox.getSelectedItem()).getValue();
    }

}
