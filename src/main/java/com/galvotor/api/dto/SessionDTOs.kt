package com.galvotor.api.dto

class UserDTO

class ExhibitorDTO

class AppConferenceDTO
