package com.mitebex.apex.dao.hibernate;
