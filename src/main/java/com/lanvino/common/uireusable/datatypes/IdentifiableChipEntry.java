package com.lanvino.common.uireusable.datatypes;

import com.seraphim.chips.ChipEntry;

/**
 * An item a picker shows as a chip (name and avatar) and finds again by its identifier.
 */
public interface IdentifiableChipEntry extends ChipEntry, IdentifiableDataItem {
}
