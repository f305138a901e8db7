/*
 * Package-private holder of hash fields plus a SocketData reference.
 */
package isc.authclt;

class Crypt_Hash_Ctx
{
	int bHashed;
	SocketData socketData;
	int    dwHashAlgId;
	int    dwHashLen;
	byte   context;
}
