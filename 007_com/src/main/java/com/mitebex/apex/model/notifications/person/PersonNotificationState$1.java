package com.mitebex.apex.model.notifications.person;
