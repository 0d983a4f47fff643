/*
 * Stand-in for the messenger server, which is the product's own and cannot be had. It keeps the
 * users, tokens and rooms of seed.json in memory, authenticates Socket.IO connections by token,
 * answers GET /api/rooms, and offers a few HTTP actions by which a user (Bearer token) sends a
 * message, a friend request or a watch-party invite, changes rooms or joins a voice chat; each
 * stores the change and emits the event to the right sockets. It also serves the files of the
 * folder given by --files under /files/ (GET and HEAD, byte ranges) for update downloads.
 * Usage: node server.js [--port N | SBC_SERVER_PORT] [--files DIR] [--seed FILE]; port 0 picks
 * a free port. It listens on 127.0.0.1 only and prints the address once listening.
 */
const fs = require('fs');
const path = require('path');
const http = require('http');
const express = require('express');
const { Server } = require('socket.io');

function arg(name, fallback) {
  const i = process.argv.indexOf('--' + name);
  return i >= 0 && i + 1 < process.argv.length ? process.argv[i + 1] : fallback;
}

const seed = JSON.parse(fs.readFileSync(arg('seed', path.join(__dirname, 'seed.json')), 'utf8'));
const users = new Map(seed.users.map((u) => [u.id, u]));
const rooms = new Map(seed.rooms.map((r) => [r.id, { ...r, memberIds: [...r.memberIds], voice: [], readAt: {} }]));
const messages = [];
const parties = new Map();
let nextId = 1;
const newId = (prefix) => prefix + '-' + nextId++;

const app = express();
app.use(express.json());
app.use('/files', express.static(path.resolve(arg('files', path.join(__dirname, 'files'))), { dotfiles: 'deny' }));

const server = http.createServer(app);
const io = new Server(server);

function userByToken(token) {
  for (const u of users.values()) if (u.token === token) return u;
  return null;
}

function publicUser(u) {
  return { userId: u.id, username: u.username, displayName: u.displayName };
}

// A DM is shown under the other member's name, other rooms under their own.
function roomTitle(room, viewerId) {
  if (room.type === 'dm') {
    const other = users.get(room.memberIds.find((id) => id !== viewerId));
    return other ? other.displayName : room.name;
  }
  return room.name;
}

function roomFor(room, viewerId) {
  const own = messages.filter((m) => m.roomId === room.id);
  const readAt = room.readAt[viewerId] || 0;
  return {
    id: room.id,
    type: room.type,
    name: room.name,
    displayName: roomTitle(room, viewerId),
    voiceParticipants: room.voice.map((id) => publicUser(users.get(id))),
    unreadCount: own.filter((m) => m.senderId !== viewerId && m.createdAt > readAt).length,
    lastMessage: own.length ? own[own.length - 1] : null,
  };
}

function toUser(userId, event, payload) {
  io.to('user:' + userId).emit(event, payload);
}

function toMembers(room, event, payloadFor) {
  for (const id of room.memberIds) toUser(id, event, payloadFor(id));
}

// Every action is taken by the user whose Bearer token comes with it.
function auth(req, res, next) {
  const header = req.get('authorization') || '';
  const user = header.startsWith('Bearer ') ? userByToken(header.slice(7)) : null;
  if (!user) return res.status(401).json({ error: header ? 'INVALID_TOKEN' : 'AUTH_REQUIRED' });
  req.user = user;
  next();
}

function memberRoom(req, res) {
  const room = rooms.get(req.params.id);
  if (!room || !room.memberIds.includes(req.user.id)) {
    res.status(404).json({ error: 'ROOM_NOT_FOUND' });
    return null;
  }
  return room;
}

app.get('/api/rooms', auth, (req, res) => {
  if (req.query.userId && req.query.userId !== req.user.id) return res.status(403).json({ error: 'FORBIDDEN' });
  const list = [...rooms.values()].filter((r) => r.memberIds.includes(req.user.id));
  res.json({ rooms: list.map((r) => roomFor(r, req.user.id)) });
});

app.post('/api/rooms/:id/messages', auth, (req, res) => {
  const room = memberRoom(req, res);
  if (!room) return;
  const body = req.body || {};
  const msg = {
    id: newId('msg'),
    roomId: room.id,
    senderId: req.user.id,
    senderUsername: req.user.username,
    senderDisplayName: req.user.displayName,
    type: body.type || 'text',
    text: body.text || '',
    createdAt: Math.max(Date.now(), messages.length ? messages[messages.length - 1].createdAt + 1 : 0),
  };
  for (const key of ['fileName', 'fileMime']) if (body[key]) msg[key] = body[key];
  messages.push(msg);
  room.readAt[req.user.id] = msg.createdAt;
  io.to('room:' + room.id).emit('message:new', msg);
  res.status(201).json(msg);
});

app.post('/api/rooms/:id/read', auth, (req, res) => {
  const room = memberRoom(req, res);
  if (!room) return;
  room.readAt[req.user.id] = Date.now();
  res.json(roomFor(room, req.user.id));
});

app.post('/api/friends/requests', auth, (req, res) => {
  const to = users.get((req.body || {}).toUserId);
  if (!to) return res.status(404).json({ error: 'USER_NOT_FOUND' });
  const request = { type: 'request', fromUserId: req.user.id, fromUsername: req.user.username,
    fromDisplayName: req.user.displayName, toUserId: to.id };
  toUser(to.id, 'friends:updated', request);
  res.status(201).json(request);
});

app.post('/api/rooms', auth, (req, res) => {
  const body = req.body || {};
  const memberIds = [req.user.id, ...(body.memberIds || []).filter((id) => users.has(id) && id !== req.user.id)];
  const room = { id: newId('room'), type: body.type || 'group', name: body.name || '', memberIds, voice: [], readAt: {} };
  rooms.set(room.id, room);
  toMembers(room, 'room:added', (id) => roomFor(room, id));
  res.status(201).json(roomFor(room, req.user.id));
});

app.patch('/api/rooms/:id', auth, (req, res) => {
  const room = memberRoom(req, res);
  if (!room) return;
  if ((req.body || {}).name) room.name = req.body.name;
  toMembers(room, 'room:updated', (id) => ({ id: room.id, type: room.type, name: room.name, displayName: roomTitle(room, id) }));
  res.json(roomFor(room, req.user.id));
});

app.delete('/api/rooms/:id', auth, (req, res) => {
  const room = memberRoom(req, res);
  if (!room) return;
  rooms.delete(room.id);
  toMembers(room, 'room:deleted', () => ({ roomId: room.id }));
  io.in('room:' + room.id).socketsLeave('room:' + room.id);
  res.status(204).end();
});

app.delete('/api/rooms/:id/members/:userId', auth, (req, res) => {
  const room = memberRoom(req, res);
  if (!room) return;
  const userId = req.params.userId;
  if (!room.memberIds.includes(userId)) return res.status(404).json({ error: 'NOT_A_MEMBER' });
  room.memberIds = room.memberIds.filter((id) => id !== userId);
  room.voice = room.voice.filter((id) => id !== userId);
  toUser(userId, 'room:kicked', { roomId: room.id });
  io.in('user:' + userId).socketsLeave('room:' + room.id);
  res.status(204).end();
});

app.post('/api/watch-parties', auth, (req, res) => {
  const body = req.body || {};
  const party = { partyId: newId('party'), partyName: body.name || '', inviterId: req.user.id,
    inviterName: req.user.displayName, timestamp: Date.now(), inviteeIds: (body.inviteeIds || []).filter((id) => users.has(id)) };
  parties.set(party.partyId, party);
  for (const id of party.inviteeIds) toUser(id, 'wp:invite', party);
  res.status(201).json(party);
});

app.delete('/api/watch-parties/:id', auth, (req, res) => {
  const party = parties.get(req.params.id);
  if (!party || party.inviterId !== req.user.id) return res.status(404).json({ error: 'PARTY_NOT_FOUND' });
  parties.delete(party.partyId);
  for (const id of party.inviteeIds) toUser(id, 'wp:closed', { partyId: party.partyId });
  res.status(204).end();
});

app.post('/api/rooms/:id/voice/:action', auth, (req, res) => {
  const room = memberRoom(req, res);
  if (!room) return;
  const action = req.params.action;
  if (action !== 'join' && action !== 'leave') return res.status(404).json({ error: 'UNKNOWN_ACTION' });
  room.voice = room.voice.filter((id) => id !== req.user.id);
  if (action === 'join') room.voice.push(req.user.id);
  const participants = room.voice.map((id) => publicUser(users.get(id)));
  toMembers(room, 'voice:room-state', (id) => ({ roomId: room.id, roomName: roomTitle(room, id), participants }));
  res.json({ roomId: room.id, participants });
});

io.use((socket, next) => {
  const token = (socket.handshake.auth || {}).token;
  if (!token) return next(new Error('AUTH_REQUIRED'));
  const user = userByToken(token);
  if (!user) return next(new Error('INVALID_TOKEN'));
  socket.data.user = user;
  next();
});

io.on('connection', (socket) => {
  const user = socket.data.user;
  socket.join('user:' + user.id);
  for (const room of rooms.values()) if (room.memberIds.includes(user.id)) socket.join('room:' + room.id);
  socket.on('room:join_socket', (data) => {
    const room = rooms.get((data || {}).roomId);
    if (room && room.memberIds.includes(user.id)) socket.join('room:' + room.id);
  });
});

const port = Number(arg('port', process.env.SBC_SERVER_PORT || 3300));
server.listen(port, '127.0.0.1', () => {
  console.log('messenger server stand-in listening on http://127.0.0.1:' + server.address().port);
});
