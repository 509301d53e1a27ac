package com.drabenix.xquery.fulltext.io;
