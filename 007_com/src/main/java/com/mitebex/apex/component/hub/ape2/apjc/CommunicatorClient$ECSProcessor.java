package com.mitebex.apex.component.hub.ape2.apjc;
