package com.ixlatra.service.ui;

/* package */class TrayMessageBlaster$1 {}
