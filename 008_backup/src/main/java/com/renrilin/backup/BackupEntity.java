package com.renrilin.backup;

public abstract class BackupEntity {
}
