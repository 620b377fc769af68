<!-- Stand-in server sample page. -->
<html><head><title>Members Area</title></head><body><h1>Members Area</h1><p>Meeting minutes and contracts.</p></body></html>
