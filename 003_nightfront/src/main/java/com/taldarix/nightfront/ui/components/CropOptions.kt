package com.taldarix.nightfront.ui.components

/** How a [CropRegion] was taken from its image; a region of the whole image needs none. */
internal class CropOptions
