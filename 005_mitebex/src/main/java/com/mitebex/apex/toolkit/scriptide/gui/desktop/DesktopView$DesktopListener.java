package com.mitebex.apex.toolkit.scriptide.gui.desktop;
