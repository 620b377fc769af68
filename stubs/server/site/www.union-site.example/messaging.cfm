<!-- Stand-in server sample page. -->
<html><head><title>Messaging</title></head><body><h1>Send a message to members</h1></body></html>
