# Prints the main-window title of the running branded engine (GalnoNex.exe), one line per process that has a window; prints nothing if none.
# Used by BrandLaunchSmoke (no arguments). -Name picks another process name (without .exe), e.g. -Name firefox.
param([string]$Name = 'GalnoNex')

Get-Process -Name $Name -ErrorAction SilentlyContinue |
    Where-Object { $_.MainWindowHandle -ne [IntPtr]::Zero -and $_.MainWindowTitle } |
    Sort-Object StartTime |
    ForEach-Object { $_.MainWindowTitle }
