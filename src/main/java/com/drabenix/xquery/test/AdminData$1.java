package com.drabenix.xquery.test;

// Synthetic access tag for the private nested provider constructors
class AdminData$1
{

}
